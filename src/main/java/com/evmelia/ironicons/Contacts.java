/*
 * Caches the device's contacts in one shared instance, maps phone numbers, email addresses and the
 * special tokens to Contact objects, and loads per-contact and per-conversation settings.
 * getInstance(Context) creates the instance and runs initialize, which builds the self contact
 * from Preferences and then feeds each phone row to addContact(Context, Cursor, String). That
 * method stores each entry through addBestPhoneContact and queues name and thread-count lookups on
 * a thread pool. The content observer's callbacks call invalidate, which swaps in a fresh instance
 * and reloads it. When no loaded instance exists, the static helpers parse input and query the
 * provider directly. mLock, mInitializing and mInitialized let other callers block until a load
 * ends.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Contacts {

    /**
     * Marks the user's own contact in serialized data: getContact returns the cached mSelf for it,
     * static getQuickContact builds a fresh one with getSelf, and every self contact carries it as
     * its lookup key.
     */
    static final String SELF_TOKEN = "<self-token>";
    /**
     * Serialized placeholder for "no contact": both getContact and static getQuickContact return
     * null for it, and parseContacts with names never sets it as a name.
     */
    static final String NULL_TOKEN = "<null-token>";
    static final String FEEDBACK_TOKEN = "<feedback-token>";
    /**
     * The shared instance. getInstance(Context) creates it lazily, invalidate replaces it, and
     * getInstance() returns it only once its load has finished.
     */
    private static Contacts mContacts;
    /**
     * Static, so it outlives instances. initializationComplete clears it, so a registered bar gets
     * progress from a single load only and must be registered again for the next one.
     */
    private static ProgressIcon mProgressBar;
    /**
     * Monitor for the wait/notify handshake between initialize or getContacts and
     * initializationComplete. It is separate from the instance monitor that the synchronized
     * initialize holds.
     */
    private final Object mLock = new Object();
    /**
     * True only while initialize is reading the provider. Other callers of initialize loop on
     * mLock until it is cleared.
     */
    private boolean mInitializing;
    /**
     * Keyed by composeForSort, so provider rows that normalise to the same key share one slot and
     * the later or better entry wins. It stays null until initialize runs.
     */
    private HashMap<String, Contact> mContactList;
    private boolean mInitialized;
    /**
     * Cached self contact built during initialize and replaced by updateSelf. getContact returns
     * this exact object for the self token or for any parsed contact equal to it.
     */
    private Contact mSelf;
    private ContentObserver mObserver;
    /**
     * Lazily built favourites list. It is reused until invalidateFavorites clears it or a new
     * instance replaces this one.
     */
    private ContactList mFavorites;
    /**
     * Pool size is the processor count minus one, with a floor of one: 8 processors give 7 threads
     * and 1 processor gives 1. It runs the background lookups from addContact and is shut down by
     * invalidate.
     */
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(Math.max(1,
            Runtime.getRuntime().availableProcessors() - 1));
    /**
     * Wraps either a single Contact or a ContactList, so getBlockedContacts can return both kinds
     * in one list that sorts by display name.
     */
    static class ContactHolder implements Comparable<ContactHolder> {

        public Object item;

        ContactHolder(Object item) {
            // A null item also fails both instanceof checks, so null is rejected with the same
            // exception as any other type.
            if (!(item instanceof Contact) && !(item instanceof ContactList)) {
                throw new IllegalArgumentException();
            }
            this.item = item;
        }

        /**
         * The constructor admits only the two handled types, so null comes back only when the
         * wrapped object's own name is null.
         */
        @Nullable
        private String getName() {
            if (item instanceof Contact) {
                return ((Contact) item).getName();
            } else if (item instanceof ContactList) {
                return ((ContactList) item).getName();
            }
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality goes by the wrapped item, so two holders around equal contacts are equal
            // even though they are distinct holders.
            return obj instanceof ContactHolder && item.equals(((ContactHolder) obj).item);
        }

        /**
         * A null name on this side sorts first and returns -1 even when the other name is null
         * too. Otherwise String.compareTo orders by character code, so "Zed" sorts before "adam".
         */
        @Override
        public int compareTo(@NonNull ContactHolder other) {
            String s1 = getName();
            String s2 = other.getName();
            if (s1 == null) {
                return -1;
            } else if (s2 == null) {
                return 1;
            }
            return s1.compareTo(s2);
        }

    }

    /**
     * Private, so instances come only from getInstance(Context) and invalidate.
     */
    private Contacts() {
    }

    /**
     * Loads the app's stored settings into the contact at most once. The loaded flag is set even
     * when no row exists, so later calls skip the query. Without READ_CONTACTS the contact is
     * returned untouched and unflagged, so a later call after the permission is granted still
     * loads. A null contact yields a new ContactNull rather than null.
     */
    protected static Contact getContactExtras(Context context, Contact contact) {
        if (contact == null) {
            return new ContactNull();
        } else if (!contact.areExtrasLoaded() && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            // getSelf builds a fresh profile contact from Preferences on every call, so this
            // comparison always reflects the current stored profile.
            if (Contacts.getSelf(context).equals(contact)) {
                contact.setIsSelf(true);
            }
            // Custom per-contact settings stored in the app's own data rows
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                            "data4",
                            "data3",
                            "data2",
                            "data1",
                            "data5",
                            "data6",
                            "data7",
                            "data8"
                    }, String.format(Locale.US, "%s=? AND %s=?", ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.CONTACT_ID), new String[]{"vnd.android.cursor.dir/ironicons",
                            String.valueOf(contact.getContactId())}, null);
            // Only the first matching row is read. A contact with several such rows gets its
            // settings from whichever one the provider returns first.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The display name from this row overwrites any name the contact already
                        // had.
                        contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)));
                        // Both flags derive from the same data4 value, compared against two
                        // different constants.
                        contact.setBlocked(cursor.getInt(cursor.getColumnIndex("data4")) == ContactDataContract.IS_BLOCKED);
                        contact.setMuted(cursor.getInt(cursor.getColumnIndex("data4")) == ContactDataContract.IS_MUTED);
                        contact.setLedColor(cursor.getInt(cursor.getColumnIndex("data3")));
                        contact.setBubbleColor(cursor.getInt(cursor.getColumnIndex("data2")));
                        contact.setRingtone(cursor.getString(cursor.getColumnIndex("data1")));
                        contact.setSignature(cursor.getString(cursor.getColumnIndex("data5")));
                        contact.setThumbnailLocation(cursor.getString(cursor.getColumnIndex("data6")));
                        contact.setVibrationPattern(cursor.getString(cursor.getColumnIndex("data7")));
                        contact.setWallpaperLocation(cursor.getString(cursor.getColumnIndex("data8")));
                    }
                } finally {
                    cursor.close();
                }
            }
            // Set outside the cursor check, so a null cursor or an empty result still counts as
            // loaded.
            contact.setExtrasLoaded();
        }
        return contact;
    }

    /**
     * Linear scan that ignores non-mobile entries and keeps overwriting result, so with several
     * matches it returns the last one in HashMap iteration order. It returns null when nothing
     * matches.
     */
    private Contact getContactWithRawId(int id) {
        Contact result = null;
        for (Contact contact : mContactList.values()) {
            if (contact.getRawId() == id && contact.isMobile()) {
                result = contact;
            }
        }
        return result;
    }

    /**
     * Never starts a load, so callers that must not block use it and fall back when it returns
     * null during the first load or a reload.
     */
    @Nullable
    static Contacts getInstance() {
        if (isReady()) {
            return mContacts;
        }
        return null;
    }

    static Contact getQuickContact(Context context, EncodedStringValue encodedNumber) {
        // A null value or an empty string yields a ContactNull, not null, unlike the String
        // overload, which returns null for the null token.
        if (encodedNumber != null && !TextUtils.isEmpty(encodedNumber.getString())) {
            return getQuickContact(context, encodedNumber.getString());
        } else {
            return new ContactNull();
        }
    }

    static ContactList getQuickContacts(Context context, EncodedStringValue[] encodedNumbers) {
        ContactList contacts = new ContactList();
        // A null array gives an empty list. Entries that resolve to null, such as the null token,
        // are skipped.
        if (encodedNumbers == null) {
            return contacts;
        }
        for (EncodedStringValue encodedNumber : encodedNumbers) {
            Contact contact = getQuickContact(context, encodedNumber.getString());
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Builds a new object on every call and does not touch mSelf. A stored number above zero wins
     * over an email, and with neither set the result is a ContactNull.
     */
    public static Contact getSelf(Context context) {
        Preferences preferences = new Preferences(context);
        Contact contact = null;
        if (preferences.getNumber() > 0) {
            contact = new ContactPhone()
                    .setPhoneCode(preferences.getPhoneCode())
                    .setPhoneNumber(preferences.getNumber())
                    .setName(preferences.getName())
                    .setThumbnailLocation(preferences.getProfilePicture())
                    .setIsSelf(true)
                    .setLookupKey(SELF_TOKEN)
                    .setBubbleColor(preferences.getSelfBubbleColor());
        } else if (!TextUtils.isEmpty(preferences.getEmail())) {
            contact = new ContactEmail()
                    .setEmail(preferences.getEmail())
                    .setName(preferences.getName())
                    .setThumbnailLocation(preferences.getProfilePicture())
                    .setIsSelf(true)
                    .setLookupKey(SELF_TOKEN)
                    .setBubbleColor(preferences.getSelfBubbleColor());
        } else {
            contact = new ContactNull();
        }
        return contact;
    }

    /**
     * Both flags are set before notifyAll, so threads woken in initialize or getContacts see
     * mInitialized as true when they re-check their loop conditions.
     */
    private void initializationComplete() {
        mInitializing = false;
        mInitialized = true;
        mProgressBar = null;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Runs the full load once. Later calls find mInitialized set and only rerun
     * initializationComplete, which clears any progress bar and wakes waiters. Any exception
     * during the load is swallowed and the instance is still marked initialized, so the cache may
     * hold only the rows read before the failure.
     */
    private synchronized void initialize(Context context) {
        synchronized (mLock) {
            // Waits while another load is flagged as running. wait releases mLock, so
            // initializationComplete can take it to notify.
            while (mInitializing) {
                try {
                    mLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (mInitialized) {
            initializationComplete();
        } else {
            mInitializing = true;
            try {
                Preferences preferences = new Preferences(context);
                // Unlike getSelf there is no ContactNull branch here: a stored number of zero or
                // less always yields a ContactEmail, even when the stored email is empty.
                if (preferences.getNumber() > 0) {
                    mSelf = new ContactPhone()
                            .setPhoneCode(preferences.getPhoneCode())
                            .setPhoneNumber(preferences.getNumber());
                } else {
                    mSelf = new ContactEmail()
                            .setEmail(preferences.getEmail())
                            .setName(preferences.getName());
                }
                mSelf.setName(preferences.getName())
                        .setThumbnailLocation(preferences.getProfilePicture())
                        .setIsSelf(true)
                        .setLookupKey(SELF_TOKEN)
                        .setBubbleColor(preferences.getSelfBubbleColor());
                // A fresh map seeded with self, so self can always be found by key, even when the
                // permission check below stops the load.
                mContactList = new HashMap<>();
                mContactList.put(mSelf.composeForSort(), mSelf);
                // Without READ_CONTACTS the cache holds only self but is still marked ready, so
                // waiters are released instead of blocking forever.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    initializationComplete();
                    return;
                }
                // The selection keeps phone rows whose display name is non-empty and differs from
                // the number field, so entries named only by their own number are left out.
                Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Phone.STARRED,
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED
                }, String.format(Locale.US, "%s=? AND %s!='' AND %s!=%s", ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER), new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
                // This query makes sure to query only contacts that have name and are on contacts list
                if (cursor != null) {
                    try {
                        // Progress is the 0-based position over the row count: 200 rows at
                        // position 49 give 0.245. The last row reports 199/200, so the bar never
                        // receives exactly 1 from this loop.
                        int count = cursor.getCount();
                        // The default locale's country is the region used to read numbers written
                        // without a country code.
                        String countryIso = Locale.getDefault().getCountry();
                        while (cursor.moveToNext()) {
                            addContact(context, cursor, countryIso);
                            if (mProgressBar != null) {
                                mProgressBar.setProgress((float) cursor.getPosition() / count);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception ignored) {
            }
            initializationComplete();
        }
    }

    /**
     * Publishes the new, still-empty instance before loading it, so during the reload isReady is
     * false and getInstance() returns null. The observer reference carries over so that
     * unregisterContentObserver still finds it. shutdown lets the old pool finish its queued
     * lookups but accepts no new ones. The database observer is refreshed after the reload.
     */
    static Contacts invalidate(Context context) {
        Contacts old = mContacts;
        mContacts = new Contacts();
        if (old != null) {
            mContacts.mObserver = old.mObserver;
            // initialize is synchronized, so this waits for a load that is still submitting.
            synchronized (old) {
                old.mExecutorService.shutdown();
            }
        }
        mContacts.initialize(context);
        DatabaseObserver.getInstance().refresh();
        return mContacts;
    }

    /**
     * Whole-string match against Android's built-in email pattern, so text that only contains an
     * address does not count.
     */
    static boolean isEmailAddress(String text) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * True only once mInitialized is set. A replacement built by invalidate reports false until
     * its own load completes.
     */
    public static boolean isReady() {
        return mContacts != null && mContacts.mInitialized;
    }

    /**
     * Fills the ids, name and lookup key into the given contact in place. It does nothing without
     * READ_CONTACTS, when no row matches, or when the contact is neither an email, a phone nor a
     * code type.
     */
    static void lookupContactId(Context context, Contact contact) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            if (contact instanceof ContactEmail) {
                // Email rows are found through the provider's email lookup URI, keyed by the
                // contact's search form. The name is read from the data4 column of that row.
                Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds
                        .Email.CONTENT_LOOKUP_URI, Uri.encode(contact.composeForSearch())), new String[] {
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                        "data4",
                        ContactsContract.CommonDataKinds.Email.LOOKUP_KEY
                }, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            contact.setContactId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds
                                    .Email.CONTACT_ID))).setName(cursor.getString(cursor.getColumnIndex("data4")))
                                    .setLookupKey(cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY))).setRawId(cursor
                                    .getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID)));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else if (contact instanceof ContactPhone || contact instanceof ContactCode) {
                // Phone and code contacts go through the provider's phone-number filter, which
                // returns aggregate contact rows. The raw id therefore needs the second query
                // below.
                Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup
                        .CONTENT_FILTER_URI, Uri.encode(contact.composeForSearch())), new String[] {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                        ContactsContract.Contacts.LOOKUP_KEY
                }, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            contact.setContactId(cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID)))
                                    .setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)))
                                    .setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                            // Takes the first raw contact of the aggregate. When several raw
                            // contacts exist, which one is used depends on provider order.
                            Cursor rawCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                    new String[]{ContactsContract.RawContacts._ID},
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                    new String[]{String.valueOf(contact.getContactId())}, null);
                            if (rawCursor != null) {
                                try {
                                    if (rawCursor.moveToFirst()) {
                                        contact.setRawId(rawCursor.getInt(0));
                                    }
                                } finally {
                                    rawCursor.close();
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Parses text shaped like "Name <address>" or "Name <address,location>". For "Ann Lee
     * <5550100,pics/a.png>" the name is "Ann Lee", the address "5550100" and the location
     * "pics/a.png". The boolean parameter is not read.
     */
    static Contact parseGcmContact(Context context, String applicationInfo, boolean ignored) {
        if (applicationInfo == null) {
            return new ContactNull();
        }
        // find() searches anywhere in the text. The greedy first group runs to the last " <", and
        // the lazy address group stops at the first comma or at ">".
        Pattern pattern = Pattern.compile("(.*) <(.*?)(,(.*?))?>");
        Matcher matcher = pattern.matcher(applicationInfo);
        if (matcher.find()) {
            String name = matcher.group(1);
            Contact contact = getQuickContact(context, matcher.group(2));
            // getQuickContact returns null only for the null token, and a ContactNull stands in
            // for it so the code below can call setName safely.
            if (contact == null) {
                contact = new ContactNull();
            }
            // The name from the message is used only when the cached or looked-up contact has
            // none.
            if (TextUtils.isEmpty(contact.getName())) {
                contact.setName(name);
            }
            Contact self = getSelf(context);
            // A match on the profile swaps in the profile object, so the location check below
            // compares against the stored profile picture URL.
            if (self.equals(contact)) {
                contact = self;
            }
            String location = matcher.group(4);
            // A location schedules a download only when the update-contacts preference is on and
            // the location differs from the stored one. Scheduling under a fixed job id replaces
            // any pending job with the same id.
            if (location != null && !TextUtils.isEmpty(location)) {
                Preferences preferences = new Preferences(context);
                if (preferences.getUpdateContacts()) {
                    getContactExtras(context, contact);
                    if (!location.equals(contact.isSelf() ? preferences.getProfilePictureUrl() : contact
                            .getThumbnailLocation())) {
                        ComponentName serviceComponent = new ComponentName(context, ContactPhotoDownloadService.class);
                        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JobBuilderIds.CONTACT_PHOTO_DOWNLOAD, serviceComponent);
                        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("com.evmelia.ironicons.compose_data", contact.composeForSend(context));
                        bundle.putString("com.evmelia.ironicons.thumb_location", location);
                        jobInfoBuilder.setExtras(bundle);
                        jobInfoBuilder.setOverrideDeadline(3000); // Run within 3s at the latest
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        if (jobScheduler != null) {
                            jobScheduler.schedule(jobInfoBuilder.build());
                        }
                    }
                }
                // The in-memory thumbnail location always takes the new value, whether or not a
                // download was scheduled.
                contact.setThumbnailLocation(location);
            }
            return contact;
        }
        // Text without the bracket form yields a ContactNull rather than null.
        return new ContactNull();
    }

    /**
     * Uses the static resolver, so it works before the cache is ready. String.split drops trailing
     * empty entries, and empty middle entries resolve to null and are skipped.
     */
    static ContactList parseQuickContacts(Context context, String serializedContacts) {
        ContactList contacts = new ContactList();
        if (TextUtils.isEmpty(serializedContacts)) {
            return contacts;
        }
        String[] contactData = serializedContacts.split(";");
        for (String data : contactData) {
            Contact contact = getQuickContact(context, data);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    static void registerProgressBar(ProgressIcon progressBar) {
        // Static, so a bar registered before getInstance(Context) still receives the first load's
        // progress.
        mProgressBar = progressBar;
    }

    /**
     * Replaces any entry with the same sort key, without the mobile-type preference that
     * addBestPhoneContact applies.
     */
    void addContact(Contact contact) {
        mContactList.remove(contact.composeForSort());
        mContactList.put(contact.composeForSort(), contact);
    }

    /**
     * Returns every cached entry for one provider contact id; a person with a mobile and a work
     * number yields two entries. mobileOnly keeps only mobile ones.
     */
    ContactList getAllContactsWithId(int id, boolean mobileOnly) {
        ContactList contactList = new ContactList();
        for (Contact contact : mContactList.values()) {
            if (contact.getContactId() == id && (!mobileOnly || contact.isMobile())) {
                contactList.add(contact);
            }
        }
        return contactList;
    }

    /**
     * Gathers two sources: the app's data rows whose data4 is non-zero, matched by raw id to
     * cached mobile contacts, and the conversation name rows whose names_blocked is non-zero, each
     * built into a ContactList. It uses getInstance(context), which can block on the first load.
     */
    ArrayList<ContactHolder> getBlockedContacts(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, "data4"},
                ContactsContract.Data.MIMETYPE + "=? AND data4!=?", new String[]{"vnd.android.cursor.dir/ironicons",
                String.valueOf(0)}, null);
        ArrayList<ContactHolder> contactList = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int rawId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                            .RAW_CONTACT_ID));
                    // When no cached mobile contact has this raw id, contact is null and
                    // getContactExtras turns it into a new ContactNull.
                    Contact contact = getContactWithRawId(rawId);
                    // The cached extras may predate a change: the state is the stored one.
                    int state = cursor.getInt(cursor.getColumnIndex("data4"));
                    // noinspection ConstantConditions
                    contactList.add(new ContactHolder(getContactExtras(context, contact).setBlocked(state == ContactDataContract.IS_BLOCKED).setMuted(state == ContactDataContract.IS_MUTED)));
                }
            } finally {
                cursor.close();
            }
        }
        cursor = context.getContentResolver().query(ConversationContract.ConversationNameEntry.CONTENT_URI,
                new String[]{"*"}, "names_blocked!=?",
                new String[]{String.valueOf(0)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactList contacts = new ContactList();
                    // names_blocked encodes both states: 1 means blocked and 2 means muted, as set
                    // here and again in setMuted below.
                    contacts.setBlocked(cursor.getInt(cursor.getColumnIndex("names_blocked")) == 1);
                    contacts.setLedColor(cursor.getInt(cursor.getColumnIndex("names_led_color")));
                    contacts.setSignature(cursor.getString(cursor.getColumnIndex("names_signature")));
                    contacts.setMuted(cursor.getInt(cursor.getColumnIndex("names_blocked")) == 2);
                    contacts.setRingtone(cursor.getString(cursor.getColumnIndex("names_ringtone")));
                    String customName = cursor.getString(cursor.getColumnIndex("names_name"));
                    // Names and numbers line up by index; split with -1 keeps empty trailing
                    // entries.
                    String[] names = cursor.getString(cursor.getColumnIndex("names_names")).split(";", -1);
                    String[] numbers = cursor.getString(cursor.getColumnIndex("names_numbers")).split(";", -1);
                    if (numbers.length > 0) {
                        for (int i = 0; i < numbers.length; i++) {
                            String number = numbers[i];
                            // Stored names use "&#59" in place of semicolons so that the split
                            // keeps them whole: "Smith&#59 Jr" becomes "Smith; Jr". A missing name
                            // becomes the empty string.
                            String name = names.length > i ? names[i].replaceAll("&#59", ";") : "";
                            // getContact returns null for empty or null-token entries, and those
                            // positions are skipped.
                            Contact contact = Contacts.getInstance(context).getContact(context, number);
                            if (contact != null) {
                                if (TextUtils.isEmpty(contact.getName())) {
                                    contact.setName(name);
                                }
                                contacts.add(contact);
                            }
                        }
                    }
                    // A non-empty custom conversation name overrides whatever name the ContactList
                    // would otherwise show.
                    if (!TextUtils.isEmpty(customName)) {
                        contacts.setName(customName);
                    }
                    contacts.setThumbLocation(cursor.getString(cursor.getColumnIndex("names_thumb_location")));
                    contactList.add(new ContactHolder(contacts));
                }
            } finally {
                cursor.close();
            }
        }
        return contactList;
    }

    @Nullable
    Contact getContact(Context context, String data) {
        if (TextUtils.isEmpty(data) || data.equals(NULL_TOKEN)) {
            return null;
        } else if (data.equals(SELF_TOKEN)) {
            return mSelf;
        }
        Contact quickContact = getQuickContact(data);
        if (quickContact == null) {
            return null;
        }
        // The cache is null before initialize has run. Parsed contacts are then returned without
        // cached ids.
        Contact contact = mContactList == null ? null : mContactList.get(quickContact.composeForSort());
        if (contact != null) {
            // Only the ids, lookup key, name and star are copied; the returned object is a new
            // parse result, not the cached entry, unless it equals self.
            quickContact.setContactId(contact.getContactId()).setRawId(contact.getRawId()).setLookupKey(contact
                    .getLookupKey()).setName(contact.getName()).setIsStarred(contact.isStarred());
        }
        // Equality with self returns the shared mSelf object, so callers see the profile's name
        // and settings.
        if (quickContact.equals(mSelf)) {
            return mSelf;
        } else if (contact == null && isEmailAddress(data) && !new Preferences(context).getMobileOnly()) {
            return lookupContactWithEmail(context, data);
        }
        return quickContact;
    }

    /**
     * Blocks until the instance has finished loading, then folds entries that share a contact id.
     * For id 7 with numbers A and B, A is added first, then B finds A, A is removed and a
     * ContactMultiple built from B takes its place; a third number C finds that ContactMultiple
     * and is not added.
     */
    ContactList getContacts(boolean mobileOnly) {
        ContactList contactList = new ContactList();
        // The loop re-checks mInitialized after each wakeup, because wait can also return
        // spuriously.
        synchronized (mLock) {
            while (!mInitialized) {
                try {
                    mLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // mContactList is set at the start of a load, but it may still be null if the instance was
        // never loaded.
        if (mContacts == null || mContactList == null) {
            return new ContactList();
        }
        for (Contact contact : mContactList.values()) {
            if (mobileOnly && !contact.isMobile()) {
                continue;
            }
            Contact matchContact = null;
            // Only entries already in the result are searched, so the outcome depends on HashMap
            // iteration order.
            for (Contact match : contactList) {
                if (match.getContactId() == contact.getContactId() && !match.equals(contact)) {
                    matchContact = match;
                    break;
                }
            }
            if (matchContact == null) {
                contactList.add(contact);
            } else if (!(matchContact instanceof ContactMultiple)) {
                contactList.removeContact(matchContact);
                contactList.addContactNoCheck(new ContactMultiple(contact));
            }
        }
        return contactList;
    }

    /**
     * Built once from the starred entries with the same id folding as getContacts. The mobile-only
     * preference is read only at build time, so a later change shows only after
     * invalidateFavorites. The loop walks a copy of the values.
     */
    ContactList getFavorites(Context context) {
        if (mContactList == null) {
            return new ContactList();
        } else if (mFavorites == null) {
            boolean mobileOnly = new Preferences(context).getMobileOnly();
            mFavorites = new ContactList();
            for (Contact contact : new ArrayList<>(mContactList.values())) {
                if (contact.isStarred()) {
                    if (mobileOnly && !contact.isMobile()) {
                        continue;
                    }
                    Contact matchContact = null;
                    for (Contact match : mFavorites) {
                        if (match.getContactId() == contact.getContactId() && !match.equals(contact)) {
                            matchContact = match;
                            break;
                        }
                    }
                    if (matchContact == null) {
                        mFavorites.add(contact);
                    } else if (!(matchContact instanceof ContactMultiple)) {
                        mFavorites.removeContact(matchContact);
                        mFavorites.addContactNoCheck(new ContactMultiple(contact));
                    }
                }
            }
        }
        return mFavorites;
    }

    /**
     * Forces getFavorites to rebuild on its next call, for example after a star change.
     */
    void invalidateFavorites() {
        mFavorites = null;
    }

    /**
     * Matches the address case-insensitively in the Data table. A row whose display name contains
     * "@" is passed over for the next row, and the first row with another name is cached and ends
     * the loop. Each row read overwrites the contact's fields, so a contact whose rows were all
     * passed over is returned with the last row's values and is not cached.
     */
    Contact lookupContactWithEmail(Context context, String emailAddress) {
        Contact contact = new ContactEmail().setEmail(emailAddress);
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Email.STARRED,
                ContactsContract.CommonDataKinds.Email.MIMETYPE,
                ContactsContract.Contacts.TIMES_CONTACTED
        }, ContactsContract.CommonDataKinds.Email.ADDRESS + "=? COLLATE NOCASE", new String[]{emailAddress}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    contact.setContactId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));
                    contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)));
                    contact.setRawId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID)));
                    contact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                    contact.setIsStarred(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.STARRED)) == 1);
                    contact.setTimesContacted(cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));
                    contact.setIsSelf(contact.equals(mSelf));
                    if (cursor.getCount() > cursor.getPosition() && contact.getName().contains("@")) {
                        continue;
                    }
                    mContactList.put(contact.composeForSort(), contact);
                    break;
                }
            } finally {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Resolves through getContact, so cached names and ids apply. Entries that resolve to null are
     * dropped.
     */
    ContactList parseContacts(Context context, String data) {
        ContactList contacts = new ContactList();
        if (TextUtils.isEmpty(data)) {
            return contacts;
        }
        String[] datas = data.split(";");
        for (String phoneNumber : datas) {
            Contact contact = getContact(context, phoneNumber);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Each entry is parsed as "Name <address,location>". Entries that resolve to the user's own
     * contact are left out of the result.
     */
    ContactList parseGcmContacts(Context context, String applicationInfo) {
        ContactList contacts = new ContactList();
        if (TextUtils.isEmpty(applicationInfo)) {
            return contacts;
        }
        String[] contactData = applicationInfo.split(";");
        for (String data : contactData) {
            Contact contact = parseGcmContact(context, data, true);
            if (!contact.isSelf()) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Callbacks are delivered without a Handler, so they run on the thread that reports the
     * change. Any change at or below the contacts URI rebuilds the whole cache through invalidate.
     * mObserver is assigned even when the permission check below fails, but it is then never
     * registered.
     */
    void registerContentObserver(final Context context) {
        mObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Contacts.invalidate(context);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                Contacts.invalidate(context);
            }

            // Returning true makes changes that this app writes itself also trigger a reload.
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

        };
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            // The second argument is true, so changes to descendant URIs of the contacts URI also
            // notify.
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }
    }

    /**
     * Matches a lowercased key against names and numbers. A name matches when it starts with the
     * key or has a word starting with it, so "jo" finds "John Smith" and "Ann Jones". A key
     * containing "@" searches all contacts. If a mobile-only search finds nothing, it reruns once
     * over all contacts, and that second call cannot recurse further.
     */
    public ContactList search(String key, boolean mobileOnly) {
        key = key.toLowerCase();
        ContactList contactList = new ContactList();
        if (key.contains("@")) {
            mobileOnly = false;
        }
        for (Contact contact : mContactList.values()) {
            if (mobileOnly && !contact.isMobile()) {
                continue;
            }
            String name = contact.getName().toLowerCase();
            // A contact can be added twice here, once for its name and once for its sort or search
            // form.
            if (!TextUtils.isEmpty(name) && (name.startsWith(key) || name.contains(" " + key))) {
                contactList.add(contact);
            }
            if (contact.composeForSort().contains(key)) {
                contactList.add(contact);
            } else if (contact.composeForSearch().contains(key)) {
                contactList.add(contact);
            }
        }
        if (mobileOnly && contactList.size() == 0) {
            return search(key, false);
        }
        return contactList;
    }

    /**
     * Unregisters only with READ_CONTACTS granted, matching the condition under which registration
     * happened. mObserver is cleared only after an actual unregister.
     */
    void unregisterContentObserver(Context context) {
        if (mObserver != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            context.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Rebuilds self from the current preferences. On a ready instance, the old key is removed
     * first so that a changed number or email does not leave a stale self entry.
     */
    public void updateSelf(Context context) {
        if (isReady()) {
            mContactList.remove(mSelf.composeForSort());
        }
        mSelf = getSelf(context);
        mContactList.put(mSelf.composeForSort(), mSelf);
    }

    /**
     * Creates the shared instance on first use and calls initialize on every call. The first
     * caller blocks for the whole provider load; later callers only re-run initializationComplete.
     */
    static Contacts getInstance(Context context) {
        if (mContacts == null) {
            mContacts = new Contacts();
        }
        mContacts.initialize(context);
        return mContacts;
    }

    /**
     * On a key clash the entry is chosen by type: a new mobile wins, an existing mobile stays,
     * then a new work mobile wins and an existing work mobile stays; otherwise the newer row
     * replaces the older. With HOME stored and WORK_MOBILE arriving, neither first check fires,
     * the second puts the work mobile, and the final put repeats it.
     */
    private void addBestPhoneContact(Contact contact) {
        Contact match = mContactList.get(contact.composeForSort());
        if (match != null) {
            if (contact.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                mContactList.put(contact.composeForSort(), contact);
            } else if (match.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                return;
            }
            if (contact.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                mContactList.put(contact.composeForSort(), contact);
            } else if (match.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                return;
            }
        }
        mContactList.put(contact.composeForSort(), contact);
    }

    /**
     * Queries the ROM's ContentProvider for a new contact and add it to the list of contacts
     *
     * @param context          An application context
     * @param contact          The contact object that should be added to the list
     * @param rawContactId the raw id as provided by the ROM's ContactsProvider
     */
    void addContact(Context context, Contact contact, long rawContactId) {
        // The structured-name query uses the contact's existing contact id, not this cursor's, so
        // callers must set it beforehand. The entry is stored with a plain put, replacing any
        // entry under the same key.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Email.STARRED,
                ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                ContactsContract.Contacts.TIMES_CONTACTED
        }, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawContactId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                    }, String.format(Locale.US, "%s=? AND %s=?", ContactsContract.Data.MIMETYPE, ContactsContract.Data
                            .CONTACT_ID), new String[]{ContactsContract.CommonDataKinds.StructuredName
                            .CONTENT_ITEM_TYPE, String.valueOf(contact.getContactId())}, null);
                    if (nameCursor != null) {
                        try {
                            // Projection order fixes the indexes: column 0 is the family name and
                            // column 1 the given name.
                            if (nameCursor.moveToFirst()) {
                                contact.setFirstName(nameCursor.getString(1));
                                contact.setFamilyName(nameCursor.getString(0));
                            }
                        } finally {
                            nameCursor.close();
                        }
                    }
                    contact.setRawId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
                    contact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                    contact.setIsStarred(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.STARRED)) == 1);
                    contact.setTimesContacted(cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));
                    contact.setIsSelf(contact.equals(mSelf));
                    mContactList.put(contact.composeForSort(), contact);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Never triggers a load. Once the cache is ready, it delegates to getContact; before that it
     * parses the value and queries the provider directly, without caching the result. The self
     * token yields a fresh getSelf object, not mSelf.
     */
    static Contact getQuickContact(Context context, String phoneNumber) {
        if (NULL_TOKEN.equals(phoneNumber)) {
            return null;
        } else if (SELF_TOKEN.equals(phoneNumber)) {
            return getSelf(context);
        }
        Contact contact;
        Contacts contacts = getInstance();
        if (contacts != null) {
            contact = contacts.getContact(context, phoneNumber);
        } else {
            contact = getQuickContact(phoneNumber);
            lookupContactId(context, contact);
        }
        return contact;
    }

    /**
     * Pairs contacts and names by index. A name is applied only when the contact has none and the
     * name is not the null token. split drops trailing empties, so data "a;b;c" with names "Ann;;"
     * gives one name, and b and c are named "".
     */
    ContactList parseContacts(Context context, String data, String names) {
        ContactList contacts = new ContactList();
        if (TextUtils.isEmpty(data)) {
            return contacts;
        }
        String[] contactData = data.split(";");
        String[] contactNames = names.split(";");
        for (int i = 0; i < contactData.length; i++) {
            Contact contact = getContact(context, contactData[i]);
            if (contact != null) {
                if (TextUtils.isEmpty(contact.getName())) {
                    String contactName = contactNames.length > i ? contactNames[i] : "";
                    if (!contactName.equals(NULL_TOKEN)) {
                        contact.setName(contactName);
                    }
                }
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Parses without any provider lookup. Email-shaped text becomes an email contact; otherwise
     * the phone parser reads it with the default region. Text it rejects, such as a sender name
     * with no digits, is kept verbatim as a code. "+1 555 0100" gives country code 1 and national
     * number 5550100.
     */
    private static Contact getQuickContact(String phoneOrMail) {
        if (TextUtils.isEmpty(phoneOrMail)) {
            return null;
        }
        Contact contact;
        if (isEmailAddress(phoneOrMail)) {
            contact = new ContactEmail().setEmail(phoneOrMail);
        } else {
            try {
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(phoneOrMail, Locale.getDefault().getCountry());
                contact = new ContactPhone()
                        .setPhoneNumber(phoneNumber.getNationalNumber())
                        .setPhoneCode(phoneNumber.getCountryCode());
            } catch (NumberParseException ignored) {
                contact = new ContactCode().setCode(phoneOrMail);
            }
        }
        // Both ids are reset to the no-contact marker, so getContact can tell that a contact was
        // never matched to a provider row until cached ids are copied in.
        contact
                .setContactId(Contact.NO_CONTACT_ID)
                .setRawId(Contact.NO_CONTACT_ID);
        return contact;
    }

    /**
     * Builds a contact from the current cursor row and adds it to the list of contacts
     *
     * @param country The region used to parse the phone number
     */
    private void addContact(Context context, Cursor cursor, String country) {
        // Builds one contact from the current row. The region parameter decides how numbers
        // without a country code are read; rows of any other MIME type are skipped.
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        Contact contact;
        switch (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE))) {
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
                // Phone.NUMBER and Email.ADDRESS name the same data1 column, so this reads the
                // address on email rows.
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contact = new ContactEmail()
                        .setEmail(email)
                        .setType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))
                        .setName(name);
                break;
            }
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                try {
                    Phonenumber.PhoneNumber phone = PhoneNumberUtil.getInstance().parse(phoneNumber, country);
                    contact = new ContactPhone()
                            .setPhoneNumber(phone.getNationalNumber())
                            .setPhoneCode(phone.getCountryCode())
                            .setType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                } catch (NumberParseException exception) {
                    contact = new ContactCode().setCode(phoneNumber);
                }
                // PhoneNumberUtils.compare loosely matches the number against the display name, so
                // a contact whose name is only its own number stays unnamed.
                if (!PhoneNumberUtils.compare(phoneNumber, name)) {
                    contact.setName(name);
                }
                break;
            }
            // Rows of any other MIME type are ignored and nothing is stored.
            default:
                return;
        }
        // The contact id must be set before the background task is submitted, because that task
        // reads it to find the structured name row; the provider's count goes first so that the
        // task's thread count replaces it.
        contact.setContactId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
        contact.setTimesContacted(cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));
        final Contact finalContact = contact;
        // Load the structured name and conversation count in the background
        mExecutorService.submit(() -> {
            Cursor nameCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                    }, String.format(Locale.US, "%s=? AND %s=?", ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.CONTACT_ID), new String[]{ContactsContract.CommonDataKinds
                            .StructuredName.CONTENT_ITEM_TYPE, String.valueOf(finalContact.getContactId())}, null);
            if (nameCursor != null) {
                try {
                    if (nameCursor.moveToFirst()) {
                        finalContact.setFirstName(nameCursor.getString(1));
                        finalContact.setFamilyName(nameCursor.getString(0));
                    }
                } finally {
                    nameCursor.close();
                }
            }
            // On Q and later the thread count from the app's own threads table replaces the
            // TIMES_CONTACTED value, which the provider no longer keeps.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // The LIKE pattern matches any thread whose numbers text contains the sort key, so
                // a key that is part of a longer number also counts that number's threads. The
                // count is set only when at least one row matches.
                Cursor threadCursor = context.getContentResolver().query(ThreadContract.CONTENT_URI,
                        new String[]{"date"}, "numbers LIKE ?", new
                                String[]{"%" + finalContact.composeForSort() + "%"}, null);
                if (threadCursor != null) {
                    try {
                        if (threadCursor.moveToFirst()) {
                            finalContact.setTimesContacted(threadCursor.getCount());
                        }
                    } finally {
                        threadCursor.close();
                    }
                }
            }
            return null;
        });
        // These fields are set on the loading thread after the submit, so only the name and count
        // fields are written from the pool.
        contact.setRawId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
        contact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
        contact.setIsStarred(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.STARRED)) == 1);
        contact.setIsSelf(contact.equals(mSelf));
        // Goes through addBestPhoneContact, so mobile-type rows win key collisions during the bulk
        // load.
        addBestPhoneContact(contact);
    }

    /**
     * A null list gives null. A single-member list copies that member's loaded settings. Any other
     * size, including an empty list, reads the conversation row whose names_numbers equals the
     * list's thread numbers exactly, and leaves the list unchanged when no row matches.
     */
    protected static ContactList getContactExtras(Context context, ContactList contactList) {
        if (contactList == null) {
            return null;
        } else if (contactList.size() == 1) {
            // getContactExtras on the member loads its data row once, and the list-level fields
            // are then copied from it.
            Contact contact = getContactExtras(context, contactList.get(0));
            contactList.setMuted(contact.isMuted());
            contactList.setBlocked(contact.isBlocked());
            contactList.setLedColor(contact.getLedColor());
            contactList.setSignature(contact.getSignature());
            contactList.setRingtone(contact.getRingtone());
            contactList.setVibrationPattern(contact.getStringVibrationPattern());
            contactList.setWallpaperLocation(contact.getWallpaperLocation());
        } else {
            Cursor cursor = context.getContentResolver().query(ConversationContract.ConversationNameEntry.CONTENT_URI,
                        new String[]{"*"}, "names_numbers=?",
                        new String[]{contactList.getThreadNumbers()}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // The same names_blocked value gives blocked at 1 and muted at 2, as in
                        // getBlockedContacts.
                        contactList.setBlocked(cursor.getInt(cursor.getColumnIndex("names_blocked")) == 1);
                        contactList.setLedColor(cursor.getInt(cursor.getColumnIndex("names_led_color")));
                        contactList.setSignature(cursor.getString(cursor.getColumnIndex("names_signature")));
                        contactList.setMuted(cursor.getInt(cursor.getColumnIndex("names_blocked")) == 2);
                        contactList.setRingtone(cursor.getString(cursor.getColumnIndex("names_ringtone")));
                        contactList.setVibrationPattern(cursor.getString(cursor.getColumnIndex("names_vibrate_pattern")));
                        contactList.setWallpaperLocation(cursor.getString(cursor.getColumnIndex("names_wallpaper")));
                        String customName = cursor.getString(cursor.getColumnIndex("names_name"));
                        // An empty custom name leaves the list's own name in place.
                        if (!TextUtils.isEmpty(customName)) {
                            contactList.setName(customName);
                        }
                        contactList.setThumbLocation(cursor.getString(cursor.getColumnIndex("names_thumb_location")));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return contactList;
    }

}
