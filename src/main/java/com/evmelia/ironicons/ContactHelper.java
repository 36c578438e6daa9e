/*
 * Reads and writes per-contact and per-conversation settings through the Android contacts provider
 * and the app's conversation-name table, alongside text helpers for keypad digits, initials,
 * address extraction, vCards and phone numbers. Per-contact settings share one Data row per raw
 * contact with MIME type "vnd.android.cursor.dir/ironicons": data1 ringtone, data2 bubble color,
 * data3 LED color, data4 blocked state, data5 signature, data6 thumbnail, data7 vibrate pattern,
 * data8 wallpaper. Each such setter updates that row by _ID when a query finds it, and inserts one
 * otherwise. Group settings go by update only into the ConversationNameEntry row whose
 * names_thread_id equals MessageHelper.generateThreadId for the list.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evmelia.ironicons.ConversationContract.ConversationNameEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The only state is the two color palettes and the compiled address pattern. Each method receives
 * the Context it needs as a parameter, so callers can use it from any component that has one.
 */
class ContactHelper {
    /**
     * Fourteen colors, parsed once when the class loads. The field is final but the array is not,
     * so assigning to an element changes it for every reader.
     */
    static final int[] BACKGROUND_COLORS = new int[] {
            Color.parseColor("#3a6f85"),
            Color.parseColor("#6f853a"),
            Color.parseColor("#6f3a85"),
            Color.parseColor("#5a483b"),
            Color.parseColor("#aa483b"),
            Color.parseColor("#5a281b"),
            Color.parseColor("#8B0000"),
            Color.parseColor("#E04006"),
            Color.parseColor("#CD6839"),
            Color.parseColor("#CDC5BF"),
            Color.parseColor("#8B7765"),
            Color.parseColor("#C9AF94"),
            Color.parseColor("#FF9912"),
            Color.parseColor("#9F9F5F")
    };
    /**
     * Twenty-five colors, parsed once when the class loads. Unlike BACKGROUND_COLORS, the
     * reference itself is not final, so the whole palette can be replaced at run time.
     */
    static int[] BUBBLE_COLORS = new int[]{
            Color.parseColor("#d3def2"),
            Color.parseColor("#ff8900"),
            Color.parseColor("#c7a0f3"),
            Color.parseColor("#7b8def"),
            Color.parseColor("#9aa8e7"),
            Color.parseColor("#df798f"),
            Color.parseColor("#eeee94"),
            Color.parseColor("#c2e3ec"),
            Color.parseColor("#94d4e0"),
            Color.parseColor("#8bbdfc"),
            Color.parseColor("#cee2c6"),
            Color.parseColor("#aa8803"),
            Color.parseColor("#df798f"),
            Color.parseColor("#f065c8"),
            Color.parseColor("#b461ef"),
            Color.parseColor("#f1dca7"),
            Color.parseColor("#c9e2a1"),
            Color.parseColor("#b424df"),
            Color.parseColor("#d7dff2"),
            Color.parseColor("#ee0d69"),
            Color.parseColor("#32adb5"),
            Color.parseColor("#18a553"),
            Color.parseColor("#f62222"),
            Color.parseColor("#ffd504"),
            Color.parseColor("#8d92a8")
    };
    /**
     * Matches a whole "display-name <addr-spec>" string, with optional surrounding whitespace.
     * Group 1 is either a double-quoted phrase or a run of characters without angle brackets or
     * quotes. Group 2 is the text inside the single pair of angle brackets. For "Name
     * <local@domain>", group 2 is "local@domain"; a bare "local@domain" does not match.
     */
    private static final Pattern NAME_ADDR_EMAIL_PATTERN =
            Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * Empty private constructor: no instance is created, and all access goes through the static
     * members.
     */
    private ContactHelper() {

    }

    /**
     * Returns a new list in which each contact is replaced, in order, by the result of
     * Contacts.getContactExtras. Without WRITE_CONTACTS the input list itself comes back
     * untouched, so the result alone does not show whether extras were loaded. The update-contacts
     * preference is read once, so every contact in the loop is judged by the same setting.
     */
    static ContactList checkForUpdatedContacts(Context context, ContactList contacts) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }

        ContactList cl = new ContactList();
        boolean update = new Preferences(context).getUpdateContacts();
        for (Contact contact : contacts) {
            Contact extras = Contacts.getContactExtras(context, contact);
            // Renames only when the provider copy lacks a real name and the passed copy has one.
            // updateName returns false and writes nothing for an empty name, so an empty
            // extras.getName() has no effect here.
            if (update && TextUtils.isEmpty(extras.getRealName()) && !TextUtils.isEmpty(contact.getRealName())) {
                updateName(context, extras, extras.getName());
            }
            // The looked-up copy is added whether or not the rename happened or succeeded.
            cl.add(extras);
        }

        return cl;
    }

    /**
     * Maps letters to their telephone keypad digits after lower-casing. Digits, spaces,
     * punctuation and letters outside a–z pass through unchanged. Each replacement only inserts
     * digits, so later passes never touch earlier output. Example: "Hello1" becomes "435561".
     */
    static String convertToNumber(String text) {
        return text.toLowerCase().replaceAll("[abc]", "2").replaceAll("[def]", "3").replaceAll("[ghi]", "4")
                .replaceAll("[jkl]", "5").replaceAll("[mno]", "6").replaceAll("[pqrs]", "7")
                .replaceAll("[tuv]", "8").replaceAll("[wxyz]", "9");
    }

    /**
     * Returns the addr-spec inside the angle brackets when the whole input matches
     * NAME_ADDR_EMAIL_PATTERN, and the input unchanged otherwise. matches() requires the full
     * string to fit, so "a <b> c" is returned as it is.
     */
    static String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        if (match.matches()) {
            return match.group(2);
        }
        return address;
    }

    /**
     * Builds a single vCard 3.0 entry with CRLF line ends. N comes from the real name, FN from the
     * display name and one cell TEL from contact.compose, followed by an optional base64 JPEG
     * photo. StringBuilder.append writes a null real name as the text "null".
     */
    static String generateVcard(Context context, Contact contact) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\r\n");
        sb.append("VERSION:3.0\r\n");
        sb.append("N:").append(contact.getRealName()).append("\r\n");
        sb.append("FN:").append(contact.getName(context)).append("\r\n");
        sb.append("TEL;type=CELL:").append(contact.compose(context)).append("\r\n");

        Options options = new Options();
        // The side length comes from the provider's maximum display-photo dimension, or 720 when
        // that can't be read, so the requested photo is square.
        options.height = options.width = getContactPhotoSize(context);
        options.crop = true;
        options.fitExact = true;
        options.allowSmaller = true;
        // When no bitmap is decoded, the PHOTO property is left out and the card goes straight to
        // END:VCARD.
        Bitmap contactImg = BitmapRepository.get().decodeContact(context, contact, options);

        if (contactImg != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 keeps full JPEG quality, which also makes the base64 text and the card
            // larger.
            contactImg.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            String encodedImage = "PHOTO;ENCODING=b;TYPE=JPEG:" +
                    Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

            // Folds the long PHOTO line into pieces of 75 characters, each ended by CRLF. Every
            // piece after the first starts with a tab, which vCard readers treat as a continuation
            // of the previous line. Example: a 160-character encoded line becomes pieces 0–75,
            // 75–150 and 150–160, and the last two are prefixed by a tab.
            final int maxLineLength = 75;
            for (int startIndex = 0; startIndex < encodedImage.length(); startIndex += maxLineLength) {
                if (startIndex > 0) {
                    sb.append("\t");
                }
                sb.append(encodedImage.substring(startIndex,
                        Math.min(encodedImage.length(), startIndex + maxLineLength))).append("\r\n");
            }

            // Empty line after the folded photo data, before END:VCARD.
            sb.append("\r\n");
        }

        sb.append("END:VCARD\r\n");
        return sb.toString();
    }

    /**
     * Returns the largest photo side the contacts provider accepts, read from the DisplayPhoto
     * max-dimensions URI. Falls back to 720 when READ_CONTACTS is not granted or the query returns
     * no cursor.
     */
    static int getContactPhotoSize(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return 720;
        }

        Cursor cursor = context.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM}, null, null, null);

        if (cursor != null) {
            try {
                // Reads the single value from the first row. The cursor is closed in finally even
                // when getInt throws.
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }

        return 720;
    }

    /**
     * Returns up to two upper-case initials: the first letter of the first word and the first
     * letter of the last word after cleaning. Returns null for null or empty input, or when
     * cleaning strips everything. Example: "Joseph Smith Jr." becomes "joseph smith jr" after the
     * first replace, "jr" is then removed, and the pattern yields "JS".
     */
    static String getInitials(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Keep only letters, whitespace and hyphens
            String cleanName = name.toLowerCase().replaceAll("[^\\p{L}\\s\\-]", "").trim();
            // Collapse Unicode space separators into single spaces
            cleanName = cleanName.replaceAll("\\p{Zs}+", " ").trim();
            // Remove suffixes such as "sr"/"jr" and roman numerals
            cleanName = cleanName.replaceAll("\\b([js]r|i{1,3}|i[vx]|vi{0,3})\\b", "").trim();

            if (!TextUtils.isEmpty(cleanName)) {
                // Matches the first letters of the first and last word, e.g.
                // "joseph smith" will match "js"
                Pattern pattern = Pattern.compile("^([\\p{L}{1}])(?:(?:.*\\b)([\\p{L}{1}]))[\\p{L}]*?$");
                Matcher matcher = pattern.matcher(cleanName);

                // Group 2 needs a second word. Because .* is greedy, the second letter is the
                // start of the last word, so "anna maria lee" gives "AL". A single word such as
                // "anna" never matches. The fallback then takes the first character of the
                // original name, not of the cleaned one.
                if (matcher.matches()) {
                    String initials = matcher.group(1) + (matcher.group(2) != null ? matcher.group(2) : "");

                    return initials.toUpperCase();
                } else {
                    // Otherwise fall back to the first character of the given name
                    return name.substring(0, 1).toUpperCase();
                }
            }
        }

        return null;
    }

    /**
     * Resolves the user's own address in this order: the stored preference, then the first email
     * row of the device owner's profile with primary rows sorted first, then the first
     * "com.google" account name that looks like an email address. A found address is not written
     * back to preferences, unlike in getUserName.
     */
    static String getSelfEmail(Context context) {
        final Preferences preferences = new Preferences(context);

        if (!TextUtils.isEmpty(preferences.getEmail())) {
            return preferences.getEmail();
        }

        // Checked after the preference, so a stored address is returned even without
        // READ_CONTACTS; with neither, the result is "".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        // Profile data rows live under the profile URI's data directory; the MIMETYPE filter keeps
        // only email rows.
        Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor c = context.getContentResolver().query(
                dataUri,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");

        String email = "";
        // Only the first row is read, which after the IS_PRIMARY DESC sort is the primary email
        // when one is flagged.
        if (c != null && c.moveToFirst()) {
            email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }

        if (c != null) {
            c.close();
        }

        if (TextUtils.isEmpty(email)) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // One matcher is created on an empty string and reset for each account name, so the
            // loop allocates no new matcher per account.
            Matcher validEmail = emailPattern.matcher("");
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                if (validEmail.reset(account.name).matches()) {
                    return account.name;
                }
            }
        }

        // Reached with the profile email, or with an empty or null value when neither the profile
        // nor any account supplied one.
        return email;
    }

    /**
     * Returns the stored preference name if it is non-empty, otherwise the device owner's profile
     * DISPLAY_NAME. The permission check comes first, so without READ_CONTACTS the result is ""
     * even when a name is stored.
     */
    static String getUserName(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        final Preferences preferences = new Preferences(context);
        String name = preferences.getName();

        if (TextUtils.isEmpty(name)) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // A non-empty result is saved back, so later calls skip the provider query. A missing
        // profile name leaves the result empty or null.
        if (!TextUtils.isEmpty(name)) {
            preferences.setName(name);
        }

        return name;
    }

    /**
     * Inserts the contact into the provider and copies back its raw id, lookup key and aggregate
     * id. It then schedules a photo download when the contact carries a thumbnail location, and
     * registers the contact with the Contacts singleton. Without WRITE_CONTACTS, or when the
     * insert returns no URI, the contact comes back unchanged.
     */
    private static Contact insertContact(Context context, Contact contact) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return contact;
        }

        Uri uri = contact.insertIntoContacts(context);
        if (uri != null) {
            try {
                // The raw id is the numeric last segment of the inserted URI. A non-numeric
                // segment raises NumberFormatException, which is caught below, and the contact is
                // returned with whatever was set before that point.
                contact.setRawId((int) ContentUris.parseId(uri));
                // We need to get lookup uri from the raw contact
                Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.getContactLookupUri(
                        context.getContentResolver(), uri), new String[]{ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts._ID}, null, null, null);
                // When the aggregate row is found, its lookup key and _ID fill the contact;
                // otherwise those fields keep their earlier values.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            contact.setLookupKey(cursor.getString(cursor.getColumnIndex(
                                    ContactsContract.Contacts.LOOKUP_KEY)));
                            contact.setContactId(cursor.getInt(cursor.getColumnIndex(
                                    ContactsContract.Contacts._ID)));
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // The download job carries the compose-for-send data and the thumbnail location in
                // its extras.
                if (!TextUtils.isEmpty(contact.getThumbnailLocation())) {
                    ComponentName jobName = new ComponentName(context, ContactPhotoDownloadService.class);
                    // Every download uses the fixed id JobBuilderIds.CONTACT_PHOTO_DOWNLOAD.
                    // JobScheduler replaces a pending job that has the same id with the newly
                    // scheduled one.
                    JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.CONTACT_PHOTO_DOWNLOAD, jobName);

                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putString("com.evmelia.ironicons.compose_data", contact.composeForSend(context));
                    bundle.putString("com.evmelia.ironicons.thumb_location", contact.getThumbnailLocation());

                    builder.setExtras(bundle);
                    // The job needs any network, but the override deadline lets it run after 3000
                    // ms even if that constraint is still unmet.
                    builder.setOverrideDeadline(3000);

                    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                    if (scheduler != null) {
                        scheduler.schedule(builder.build());
                    }
                }

                // Only reached after the insert returned a URI whose id parsed, so the singleton
                // receives the contact with its new ids.
                Contacts contacts = Contacts.getInstance(context);
                contacts.addContact(contact);
            } catch (NumberFormatException e) {
                return contact;
            }
        }

        return contact;
    }

    /**
     * Parses a number using the stored country code as the default region. When libphonenumber
     * rejects it, the digits alone become the national number under the stored phone code.
     * Example: an input "0 12-34" that fails to parse, with stored code 7, yields country code 7
     * and national number 1234; the leading zero is lost in the long.
     */
    static Phonenumber.PhoneNumber parseInternationalNumber(Context context, String number) {
        final Preferences preferences = new Preferences(context);

        String iso = preferences.getCountryCode();
        PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();

        try {
            // Locale.US makes the upper-casing independent of the device locale, so
            // locale-specific case rules can't alter the region letters.
            return phoneUtils.parse(number, iso.toUpperCase(Locale.US));
        } catch (NumberParseException e) {
            int code = preferences.getPhoneCode();
            // Fall back to the digits only, combined with the stored phone code
            number = number.replaceAll("[^0-9]", "");

            // Input with no digits at all, such as "+-", ends here with null.
            if (TextUtils.isEmpty(number)) {
                return null;
            }

            try {
                // Only digits remain, so parseLong fails only past Long.MAX_VALUE (more than 19
                // digits), which is caught below as a null result.
                long phone = Long.parseLong(number);
                Phonenumber.PhoneNumber internationalNumber = new Phonenumber.PhoneNumber();
                internationalNumber.setCountryCode(code);
                internationalNumber.setNationalNumber(phone);

                return internationalNumber;
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    /**
     * Builds a lookup from the R.array.phone_codes entries, each read as "<integer code>,<key>".
     * The split uses limit 2, so only the first comma separates, and the key is lower-cased. A
     * later entry with the same key replaces an earlier one. Example: entry "7,Ab,c" maps "ab,c"
     * to 7. An entry without a comma, or with a non-numeric code, throws and aborts the whole
     * call.
     */
    @NonNull
    static HashMap<String, Integer> parsePhoneCodeArray(Context context) {
        String[] codes = context.getResources().getStringArray(R.array.phone_codes);
        HashMap<String, Integer> map = new HashMap<>(codes.length);
        String[] entries;

        for (String code : codes) {
            entries = code.split(",", 2);
            map.put(entries[1].toLowerCase(), Integer.valueOf(entries[0]));
        }

        return map;
    }

    /**
     * Deletes the conversation-name row addressed by threadId, appended to
     * ConversationNameEntry.CONTENT_URI as its id segment. Returns true when the provider reports
     * at least one deleted row.
     */
    static boolean removeGroup(ContentResolver db, long threadId) {
        Uri uri = ContentUris.withAppendedId(ConversationNameEntry.CONTENT_URI, threadId);
        return db.delete(uri, null, null) > 0;
    }

    /**
     * Stores the blocked state in data4 of the contact's app Data row. After a successful update
     * the contact's flags follow the value: NOT_BLOCKED clears both, IS_BLOCKED sets blocked only,
     * and IS_MUTED sets muted only. Any other value is written but leaves the flags alone. Returns
     * false without WRITE_CONTACTS, when the contact isn't in the provider, or when the batch
     * throws.
     */
    static boolean setBlocked(Context context, Contact contact, int value) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Called before isInDatabase and getRawId are read, so both reflect the provider's current
        // ids.
        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return false;
        }

        // Finds the app row for this raw contact; if there are several, only the first is used.
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getRawId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

                    // The cursor is closed and nulled before the batch so it isn't held open
                    // during the write, and the finally block then skips a second close.
                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    // The update targets the row by _ID and rewrites RAW_CONTACT_ID and MIMETYPE
                    // with the values the row already has, so only data4 changes.
                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data4", value).
                                    build());

                    // Do the update
                    try {
                        // applyBatch returns one result per operation, so with this single
                        // operation the check is true whenever the batch completes without
                        // throwing.
                        boolean ret = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
                        // The contact's flags change only after the provider accepted the batch.
                        if (ret) {
                            // Keep the contact object in sync
                            switch (value) {
                                case ContactDataContract.NOT_BLOCKED: // None
                                    contact.setBlocked(false);
                                    contact.setMuted(false);
                                    break;
                                case ContactDataContract.IS_BLOCKED: // Blocked
                                    contact.setBlocked(true);
                                    contact.setMuted(false);
                                    break;
                                case ContactDataContract.IS_MUTED: // Muted
                                    contact.setBlocked(false);
                                    contact.setMuted(true);
                                    break;
                            }
                        }
                        return ret;
                    } catch (RemoteException | OperationApplicationException e) {
                        return false;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Reached when no app row exists yet or the query returned no cursor. A new row is
        // inserted for the raw id that lookupContactId filled.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data4", value)
                .build());

        // Do the insert
        try {
            return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same update-or-insert flow as setBlocked, writing the color to data2. The in-memory bubble
     * color is set before the provider write, so it holds the new color even when the write then
     * fails.
     */
    static boolean setBubbleColor(Context context, Contact contact, int color) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return false;
        }

        // Set this on the contact object as well
        contact.setBubbleColor(color);

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getRawId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    // RAW_CONTACT_ID comes from the contact here rather than from the found row.
                    // Both name the same raw contact, because the query filtered on it.
                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + "=?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data2", color)
                            .build());

                    // Do the update
                    try {
                        return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
                    } catch (RemoteException | OperationApplicationException e) {
                        return false;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data2", color)
                .build());

        // Do the insert
        try {
            return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
        } catch (RemoteException | OperationApplicationException ignored) {
        }

        return false;
    }

    /**
     * Points the conversation row for this contact list at a thumbnail file, refreshing the stored
     * numbers and names along with it. Only an update is issued, so the result is false when no
     * row with that names_thread_id exists.
     */
    private static boolean setGroupThumb(Context context, ContactList contacts, String thumbFile) {
        long threadId = MessageHelper.generateThreadId(context, contacts);

        // A thread id of -1 stops here before any write.
        if (threadId == -1L) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("names_thumb_location", thumbFile);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        int count = context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)});

        // DatabaseObserver is refreshed only after a row actually changed.
        if (count > 0) {
            DatabaseObserver.getInstance().refresh();
        }

        return count > 0;
    }

    /**
     * Same update-or-insert flow on data3 for the LED color, with no result returned: failures are
     * printed or ignored. The contact object receives the color before the provider write.
     */
    static void setLedColor(Context context, Contact contact, int color) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return;
        }

        contact.setLedColor(color);

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data._ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getRawId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data3", color).
                                    build());

                    // Do the update
                    try {
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }

                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data3", color)
                .build());

        // Do the insert
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException ignored) {
        }
    }

    /**
     * Same update-or-insert flow on data1 for the ringtone URI string. Unlike the neighbouring
     * setters, it does not set the value on the contact object; only the provider row changes.
     */
    static void setRingtone(Context context, Contact contact, String uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return;
        }

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getRawId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data1", uri).
                                    build());

                    // Do the update
                    try {
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }

                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data1", uri)
                .build());

        // Do the insert
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update-or-insert flow on data5 for the signature text. The contact object gets the
     * signature before the provider write.
     */
    static void setSignature(Context context, Contact contact, String signature) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return;
        }

        contact.setSignature(signature);

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getRawId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data5", signature).
                                    build());

                    // Do the update
                    try {
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }

                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data5", signature)
                .build());

        // Do the insert
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update-or-insert flow on data6 for the thumbnail location. The value is set on the
     * contact object first.
     */
    static void setThumbnailLocation(Context context, Contact contact, String thumbnailLocation) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return;
        }

        contact.setThumbnailLocation(thumbnailLocation);

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getRawId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data6", thumbnailLocation).
                                    build());

                    // Do the update
                    try {
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }

                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data6", thumbnailLocation)
                .build());

        // Do the insert
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException ignored) {
        }
    }

    /**
     * Writes the vibrate pattern to data7 and returns whether the batch completed. It neither
     * checks WRITE_CONTACTS nor calls lookupContactId, so the caller must already have filled the
     * contact's ids and database state.
     */
    static boolean setVibrate(Context context, Contact contact, String pattern) {
        if (!contact.isInDatabase()) {
            return false;
        }

        // This query matches on the aggregate CONTACT_ID rather than the raw id. The found row may
        // belong to any raw contact joined into that aggregate, and the update keeps that row's
        // own RAW_CONTACT_ID.
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getContactId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

                    cursor.close();
                    cursor = null;

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data7", pattern).
                                    build());

                    // Do the update
                    try {
                        return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        return false;
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The insert attaches the new row to contact.getRawId(), which may differ from the raw
        // contact whose row the query above would match.
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data7", pattern)
                .build());

        // Do the insert
        try {
            return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores a wallpaper file name in data8, matching the row by aggregate CONTACT_ID as
     * setVibrate does. A previous wallpaper file under getFilesDir() is deleted when its name
     * differs from the new one. The deletion comes before the provider write and does not depend
     * on its result.
     */
    private static boolean setWallpaper(Context context, Contact contact, String uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return false;
        }

        // An equal name keeps the file, so saving the same wallpaper again does not remove it.
        if (!TextUtils.isEmpty(contact.getWallpaperLocation()) && !uri.equals(contact.getWallpaperLocation())) {
            File imageFile = new File(context.getFilesDir(), contact.getWallpaperLocation());
            imageFile.delete();
        }
        contact.setWallpaperLocation(uri);

        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID, Data._ID},
                Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
                new String[]{"vnd.android.cursor.dir/ironicons", String.valueOf(contact.getContactId())}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A row with the IronIcons MIME type has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    long rawContactId = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", new String[]{String.valueOf(rowId)})
                            .withValue(Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                            .withValue("data8", uri).
                                    build());

                    // Do the update
                    try {
                        return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        return false;
                    }

                }
            } finally {
                // The cursor is not closed early in this method, so this finally closes it after
                // the update batch returns.
                cursor.close();
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValue(Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(Data.MIMETYPE, "vnd.android.cursor.dir/ironicons")
                .withValue("data8", uri)
                .build());

        // Do the insert
        try {
            return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves a cropped group photo as a JPEG at quality 90 under files/contact_photos and points
     * the list's conversation row at it. Returns the path relative to getFilesDir(), such as
     * "contact_photos/<generated name>.jpeg". Throws IOException for a null bitmap, when the
     * directory can't be created, or when setGroupThumb updates no row. In that last case the file
     * has already been written and stays on disk.
     */
    static String updateContactPhoto(Context context, Bitmap croppedBitmap, ContactList contacts) throws IOException {
        // Save photo to internal storage
        if (croppedBitmap == null) {
            throw new IOException();
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        byte[] byteArray = stream.toByteArray();

        try {
            stream.close();
        } catch (IOException ignored) {
        }

        // mkdir creates only the last level, which is enough because getFilesDir() itself exists.
        File pictureDirectory = new File(context.getFilesDir(), "contact_photos");
        if (!pictureDirectory.exists() && !pictureDirectory.mkdir()) {
            throw new IOException();
        }

        // The stored value is relative to getFilesDir() and resolves to this file only when joined
        // with that directory again.
        String picturePath = "contact_photos" + File.separator +
                AttachmentHelper.generateFilename(context) + ".jpeg";
        File contactPicture = new File(context.getFilesDir(), picturePath);

        AttachmentHelper.saveToDisk(byteArray, contactPicture);

        // The bitmap cache is refreshed before the conversation row points at the new file.
        BitmapRepository.get().refreshCache();

        if (!setGroupThumb(context, contacts, picturePath)) {
            throw new IOException();
        }

        return picturePath;
    }

    /**
     * Sets or clears the custom name of the conversation for this contact list. A name already
     * stored on any conversation row, this thread's included, is refused with false, plus a short
     * toast unless quiet is set. An empty name deletes the thread's whole row, along with any
     * other group settings held there. A non-empty name only updates an existing row and refreshes
     * DatabaseObserver when it changes.
     */
    static boolean updateGroupName(Context context, ContactList contacts, String name, boolean quiet) {
        long threadId = MessageHelper.generateThreadId(context, contacts);
        boolean update;

        if (threadId == -1L) {
            return false;
        }

        // The duplicate check runs before the empty-name branch, so an empty name is also refused
        // when some row already stores an empty name.
        Cursor query = context.getContentResolver().query(ConversationNameEntry.CONTENT_URI, new String[]{"names_thread_id"},
                "names_name=?", new String[]{name}, null);

        if (query != null) {
            try {
                if (query.getCount() > 0) {
                    if (!quiet) {
                        Toast.makeText(context.getApplicationContext(), R.string.name_exists, Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }
            } finally {
                query.close();
            }
        }

        // Deletion needs only the thread id; numbers and names are not rewritten because the row
        // goes away.
        if (TextUtils.isEmpty(name)) {
            return context.getContentResolver().delete(ConversationNameEntry.CONTENT_URI, "names_thread_id=?",
                    new String[]{String.valueOf(threadId)}) > 0;
        } else {
            ContentValues values = new ContentValues();
            values.put("names_name", name);
            values.put("names_thread_id", threadId);
            values.put("names_numbers", contacts.getThreadNumbers());
            values.put("names_names", contacts.getListNamesForDb());

            int count = context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                    "names_thread_id=?", new String[]{String.valueOf(threadId)});

            if (count > 0) {
                DatabaseObserver.getInstance().refresh();
            }

            update = count > 0;
        }

        return update;
    }

    /**
     * Writes a display name for the contact into the provider, inserting the contact first when
     * lookupContactId finds no match. Returns false for a null context or contact, an empty name,
     * missing WRITE_CONTACTS, a failed insert or a thrown batch. On success the Contacts singleton
     * is invalidated.
     */
    static boolean updateName(Context context, Contact contact, String name) {
        if (context == null) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                contact == null || TextUtils.isEmpty(name)) {
            return false;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            // The insert must leave a contact id set. Only in this branch is the new name also
            // stored on the object.
            if (contact.insertIntoContacts(context) == null || contact.getContactId() == Contact.NO_CONTACT_ID) {
                return false;
            }

            contact.setName(name);
        }

        // Prepare the update operations
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Three updates go into one batch. The StructuredName data rows found by lookup key get
        // the trimmed display name and are marked super-primary. The raw contact's primary display
        // name is set when a raw id is known, and the aggregate contact's primary display name is
        // set by lookup key. Example: "  New Name  " is written as "New Name".
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.LOOKUP_KEY + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(contact.getLookupKey()), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.trim())
                .build());

        // Skipped when the raw id is still NO_CONTACT_ID, so the batch then holds two operations.
        if (contact.getRawId() != Contact.NO_CONTACT_ID) {
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                    .withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(contact.getRawId())})
                    .withValue(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name.trim())
                    .build());
        }

        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                .withSelection(ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[]{String.valueOf(contact.getLookupKey())})
                .withValue(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name.trim())
                .build());

        // Make changes to contact database
        try {
            final ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);

            // True whenever the batch completes without throwing, since there is one result per
            // operation.
            if (results.length > 0) {
                Contacts contacts = Contacts.getInstance(context);
                contacts.invalidate(context);
                return true;
            }
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Sets or clears STARRED on the aggregate contact row matched by _ID. On success the contact
     * object's flag follows, and the favorites held by the Contacts singleton are invalidated.
     * Every exception, not only provider ones, is caught and reported as false.
     */
    static boolean updateStarred(Context context, Contact contact, boolean starred) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        Contacts.lookupContactId(context, contact);
        if (!contact.isInDatabase()) {
            return false;
        }

        // Prepare the update operations
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contact.getContactId())})
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                .withValue(ContactsContract.Contacts.STARRED, starred ? 1 : 0)
                .build());

        // Make changes to contact database
        try {
            // With one operation this is true whenever applyBatch returns.
            boolean success = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;

            if (success) {
                contact.setIsStarred(starred);
                Contacts contacts = Contacts.getInstance(context);
                contacts.invalidateFavorites();
            }

            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores a JPEG of the bitmap at quality 90 as the contact's photo. The first Photo data row
     * of the aggregate is updated and marked super-primary, or a new row is inserted for the raw
     * id. Unlike the other contact writers, it goes on after lookupContactId without checking
     * isInDatabase. Returns false without WRITE_CONTACTS or when the batch fails.
     */
    static boolean updateContactPhoto(Context context, Bitmap croppedBitmap, Contact contact) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        Contacts.lookupContactId(context, contact);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        byte[] byteArray = stream.toByteArray();

        try {
            stream.close();
        } catch (IOException ignored) {
        }

        // The image cache is refreshed before the provider write and regardless of its outcome.
        BitmapRepository.get().refreshCache();

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Photo._ID},
                ContactsContract.Data.CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contact.getContactId()),
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // A photo row has been found
                    long rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo._ID));

                    // Prepare the update operation
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data._ID + " = ?", new String[]{Long.toString(rowId)})
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray).
                                    build());

                    // Do the update
                    try {
                        return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        return false;
                    }

                }
            } finally {
                // Closes the cursor after the update returns, or when no photo row was found.
                cursor.close();
            }
        }

        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // stream.toByteArray() still works after close, because closing a
            // ByteArrayOutputStream has no effect, so these are the same bytes as byteArray. Any
            // exception while building or applying the insert is caught and turns into false.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                    .build());

            return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations).length > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores a ringtone URI on the list's conversation row for any list size, a single contact
     * included. Returns false when no thread id is generated or no row matches.
     */
    static boolean setRingtone(Context context, ContactList contacts, String uri) {
        long threadId = MessageHelper.generateThreadId(context, contacts);

        if (threadId == -1L) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("names_ringtone", uri);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        int count = context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)});

        return count > 0;
    }

    /**
     * A one-member list is routed to the per-contact setter, so its pattern goes into the
     * contact's data7 row instead of the conversation row, and the per-contact result is dropped.
     * Larger lists update the conversation row; nothing is written when the thread id is -1 or no
     * row exists.
     */
    static void setVibrate(Context context, ContactList contacts, String pattern) {
        if (contacts.size() == 1) {
            setVibrate(context, contacts.get(0), pattern);
            return;
        }

        long threadId = MessageHelper.generateThreadId(context, contacts);

        if (threadId == -1L) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("names_vibrate_pattern", pattern);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)});
    }

    /**
     * Stores the LED color on the list's conversation row whatever the list size; a one-member
     * list is not routed to the per-contact setLedColor. Nothing is written for a -1 thread id or
     * a missing row.
     */
    static void setLedColor(Context context, ContactList contacts, int color) {
        long threadId = MessageHelper.generateThreadId(context, contacts);

        if (threadId == -1L) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("names_led_color", color);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)});
    }

    /**
     * Works like the group setLedColor but writes names_signature; a single contact also gets the
     * conversation row, not data5.
     */
    static void setSignature(Context context, ContactList contacts, String signature) {
        long threadId = MessageHelper.generateThreadId(context, contacts);

        if (threadId == -1L) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("names_signature", signature);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)});
    }

    /**
     * Routes a one-member list to the per-contact setBlocked. Otherwise it writes names_blocked on
     * the conversation row and returns whether a row changed.
     */
    static boolean setBlocked(Context context, ContactList contacts, int value) {
        if (contacts.size() == 1) {
            return setBlocked(context, contacts.get(0), value);
        }

        long threadId = MessageHelper.generateThreadId(context, contacts);
        boolean updated;

        if (threadId == -1L) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("names_blocked", value);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        updated = context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)}) > 0;
        // The list's flags change only after a row was updated, using the same mapping as the
        // per-contact version.
        if (updated) {
            // Keep the contact list object in sync
            switch (value) {
                case ContactDataContract.NOT_BLOCKED: // None
                    contacts.setBlocked(false);
                    contacts.setMuted(false);
                    break;
                case ContactDataContract.IS_BLOCKED: // Blocked
                    contacts.setBlocked(true);
                    contacts.setMuted(false);
                    break;
                case ContactDataContract.IS_MUTED: // Muted
                    contacts.setBlocked(false);
                    contacts.setMuted(true);
                    break;
            }
        }

        return updated;
    }

    /**
     * Sets a wallpaper for the list. WRITE_CONTACTS is required even for multi-member lists,
     * because the check comes before the one-member branch to the private per-contact setter.
     */
    static boolean setWallpaper(Context context, ContactList contacts, String filename) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (contacts.size() == 1) {
            return setWallpaper(context, contacts.get(0), filename);
        }

        // Loads the list's current wallpaper location, so that a different previous file can be
        // found and deleted.
        Contacts.getContactExtras(context, contacts);
        if (!TextUtils.isEmpty(contacts.getWallpaperLocation()) && !filename.equals(contacts.getWallpaperLocation())) {
            File imageFile = new File(context.getFilesDir(), contacts.getWallpaperLocation());
            imageFile.delete();
        }
        // The deletion and the new location on the list both happen before the thread id is
        // generated, so a -1 thread id still leaves the list changed and the old file gone.
        contacts.setWallpaperLocation(filename);

        long threadId = MessageHelper.generateThreadId(context, contacts);
        if (threadId == -1L) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("names_wallpaper", filename);
        values.put("names_thread_id", threadId);
        values.put("names_numbers", contacts.getThreadNumbers());
        values.put("names_names", contacts.getListNamesForDb());

        return context.getContentResolver().update(ConversationNameEntry.CONTENT_URI, values,
                "names_thread_id=?", new String[]{String.valueOf(threadId)}) > 0;
    }


}
