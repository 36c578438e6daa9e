/*
 * Static helpers for looking up the app version, choosing a readable text color over a background,
 * checking and requesting the default SMS role, and publishing dynamic launcher shortcuts.
 * setShortcuts starts a new thread that first clears all dynamic shortcuts. setFrequentContacts
 * then adds one shortcut per row of the conversation share-target query. setMimetypes then adds
 * long-lived share targets for text and images in whatever shortcut capacity is left. Both
 * shortcut builders turn each row's recipients and numbers into a ContactList through Contacts
 * before building labels and icons.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CommonUtilities {

    static final String LOG_TAG = "Ironicons";
    public static final String VERSION = "1.0";

    /**
     * Callers that need the outcome of the role request must match this code in onActivityResult;
     * the legacy path uses startActivity and returns no result.
     */
    private final static int SMS_ROLE_REQUEST = 1001; // request code that our activity must implement to handle callback on request default SMS app

    static String getAppVersion(Context context) {
        // Returned when the package lookup throws NameNotFoundException.
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return versionName;
    }

    private static Set<String> getCategory(String mimeType) {
        Set<String> categories = new HashSet<>();
        switch (mimeType) {
            case "image/*":
                categories.add(Constants.SHARE_CATEGORIES_IMAGE);
                break;
            case "audio/*":
                categories.add(Constants.SHARE_CATEGORIES_AUDIO);
                break;
            case "video/*":
                categories.add(Constants.SHARE_CATEGORIES_VIDEO);
                break;
            case "application/pdf":
                categories.add(Constants.SHARE_CATEGORIES_PDF);
                break;
            case "text/plain":
                categories.add(Constants.SHARE_CATEGORIES_TEXT);
                break;
        }
        return categories;
    }

    static int getHighestContrast(Resources resources, int color) {
        // Weighted luma of the color, ignoring alpha; pure yellow (255,255,0) gives about 225.9,
        // above 125, so black is returned, while pure blue gives about 29.1 and gets
        // R.color.almost_white.
        float contrast = (Color.red(color) * 0.299f) + (Color.green(color) * 0.587f) + (Color.blue(color) * 0.114f);
        float contrastWhite = 125;
        if (contrast > contrastWhite)
            return Color.BLACK;
        else
            return resources.getColor(R.color.almost_white);
    }

    /**
     * Checks if the app is set as default Messaging app.
     */
    public static boolean isDefaultSmsApp(Context context) {
        boolean isDefault;
        // RoleManager is used from API 29; on older releases the system's default SMS package name
        // is compared with ours instead. A missing RoleManager counts as not default.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null) {
                isDefault = roleManager.isRoleHeld(RoleManager.ROLE_SMS);
            } else {
                isDefault = false;
            }
        } else {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(context);
            isDefault = context.getPackageName().equals(defaultApplication);
        }
        return isDefault;
    }

    // Intent the user to set us as default Messaging app.
    static void requestDefaultSms(Activity activity) {
        // On API 29+ the role request is launched for a result with SMS_ROLE_REQUEST; if
        // RoleManager is unavailable, or on older releases, control falls through to the legacy
        // ACTION_CHANGE_DEFAULT intent naming this package.
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager != null) {
                Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                activity.startActivityForResult(roleRequestIntent, SMS_ROLE_REQUEST);
                return;
            }
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Publishes one dynamic shortcut per row of ConversationContract.SHARE_TARGET_URI, in cursor
     * order, each opening MainActivity with ACTION_VIEW_CONTACTS and the composed recipient
     * string. IDs are "id_1", "id_2" and so on with matching ranks, so a rerun maps each row
     * position onto the same ID.
     */
    private static void setFrequentContacts(Context context) {
        String[] projection = {
                "recipients",
                "numbers"
        };

        Cursor cursor = context.getContentResolver().query(ConversationContract.SHARE_TARGET_URI, projection, null, null, null);
        if (cursor != null) {
            ArrayList<ShortcutInfoCompat> shortcuts = new ArrayList<>();
            try {
                if (cursor.moveToFirst()) {
                    int rank = 1;
                    do {
                        String persons = cursor.getString(cursor.getColumnIndex("recipients"));
                        String numbers = cursor.getString(cursor.getColumnIndex("numbers"));
                        ContactList contactList = Contacts.getInstance(context).parseContacts(context, numbers, persons);
                        // Extras are loaded before getName and getBitmapUri are read below, since
                        // the title and icon come from this ContactList.
                        Contacts.getContactExtras(context, contactList);

                        Intent shortcutIntent = new Intent(context, MainActivity.class);
                        shortcutIntent.setAction(Constants.ACTION_VIEW_CONTACTS);
                        Bundle bundle = new Bundle();
                        bundle.putString(Constants.CONTACTS_LIST_STRING, contactList.composeRecipients(context));
                        shortcutIntent.putExtras(bundle);

                        String shortcutTitle = contactList.getName();
                        // An empty name falls back to the joined member names.
                        if (TextUtils.isEmpty(shortcutTitle))
                            shortcutTitle = contactList.getListNames(context, contactList.size() > 1);


                        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(context, "id_" + rank)
                                .setShortLabel(shortcutTitle)
                                .setLongLabel(shortcutTitle)
                                .setDisabledMessage(shortcutTitle)
                                .setIcon(IconCompat.createWithAdaptiveBitmapContentUri(contactList.getBitmapUri(context)))
                                .setIntent(shortcutIntent)
                                .setRank(rank)
                                .build();
                        shortcuts.add(shortcutInfo);
                        rank++;
                    } while (cursor.moveToNext());
                }
            } finally {
                // Runs even if a row throws: the cursor is closed and the shortcuts built so far
                // are still published before the exception leaves the method. When called from
                // setShortcuts, all dynamic shortcuts were just removed, so the add branch is
                // taken; publishing errors are swallowed.
                cursor.close();
                if (shortcuts.size() > 0) {
                    try {
                        if (ShortcutManagerCompat.getDynamicShortcuts(context).size() > 0)
                            ShortcutManagerCompat.updateShortcuts(context, shortcuts);
                        else
                            ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private static void setMimetypes(Context context) {
        String[] mimeTypes = new String[] {
                "text/plain",
                "image/*",
        };

        // Share targets
        int maxShortcuts =
                ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) - ShortcutManagerCompat.getDynamicShortcuts(context).size();
        // Splits the remaining slots between the two types; pictureCounter reduces to maxShortcuts
        // - textCounter, so 10 free slots give 5 and 5, and 7 give 3 text and 4 image. A quota of
        // zero or less stops that type at its first row.
        int textCounter = maxShortcuts / 2;
        int pictureCounter = maxShortcuts - textCounter * 2 + textCounter;

        for (String mimeType : mimeTypes) {
            Uri targetUri = ConversationContract.CHOOSER_TARGET_CONTENT_URI.buildUpon()
                    .appendQueryParameter("search_term", mimeType)
                    .build();
            String projection[] = {
                    "recipients",
                    "numbers"
            };
            Cursor data = context.getContentResolver().query(targetUri, projection, null, null, null);
            if (data != null && data.moveToFirst()) {
                int recipientsColumn = data.getColumnIndex("recipients");
                // Results without a recipients column are skipped for this MIME type.
                if (recipientsColumn == -1)
                    continue;
                ArrayList<ShortcutInfoCompat> shortcuts = new ArrayList<>();
                try {
                    int i = 0;
                    do {
                        // Stops once this type's quota is reached; i counts only shortcuts
                        // actually built.
                        if (mimeType.equals("image/*") ? i >= pictureCounter : i >= textCounter) break;
                        String recipients = data.getString(recipientsColumn);
                        String numbers = data.getString(data.getColumnIndex("numbers"));
                        ContactList contactList = Contacts.getInstance(context).parseContacts(context, numbers, recipients);
                        Contacts.getContactExtras(context, contactList);

                        // Intent
                        Intent shortcutIntent = new Intent(context, MainActivity.class);
                        shortcutIntent.setAction(Intent.ACTION_SEND);
                        Bundle bundle = new Bundle();
                        bundle.putString(Constants.CONTACTS_LIST_NAMES, recipients);
                        bundle.putString(Constants.CONTACTS_LIST_NUMBERS, numbers);
                        shortcutIntent.putExtras(bundle);
                        shortcutIntent.putExtra(Constants.CONTACTS_LIST_NUMBERS, numbers);

                        String shortcutTitle = contactList.getName();
                        if (TextUtils.isEmpty(shortcutTitle))
                            shortcutTitle = contactList.getListNames(context, contactList.size() == 1);

                        // Inside a do-while, continue jumps to the moveToNext check, so a row with
                        // no usable title is skipped without using up quota.
                        if (TextUtils.isEmpty(shortcutTitle))
                            continue;

                        // make shortcut
                        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, "share_" + shortcutTitle + (mimeType.equals("text/plain") ? "" : "_" + mimeType))
                                .setShortLabel(shortcutTitle)
                                .setLongLabel(shortcutTitle)
                                .setIcon(IconCompat.createWithAdaptiveBitmapContentUri(contactList.getBitmapUri(context)))
                                .setIntent(shortcutIntent)
                                .setLongLived(true)
                                .setRank(i + 4)
                                .setCategories(getCategory(mimeType)); // Add to share targets

                        // Make a person
                        if (contactList.size() == 1)
                            builder.setPerson(new Person.Builder().setName(contactList.get(0).composeForDb()).build());
                        else {
                            // Groups attach one Person per member, named by composeForDb; a single
                            // contact uses setPerson instead.
                            Person[] people = new Person[contactList.size()];
                            for (int x = 0; x < contactList.size(); x++)
                                people[x] = new Person.Builder().setName(contactList.get(x).composeForDb()).build();

                            builder.setPersons(people);
                        }
                        shortcuts.add(builder.build());
                        i++;
                    } while (data.moveToNext());
                } finally {
                    // Closes the cursor and publishes this type's batch even when a row throws;
                    // exceptions from addDynamicShortcuts are ignored.
                    data.close();
                    try {
                        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    static void setShortcuts(Context context) {
        // The order matters: everything is cleared first, frequent contacts are added next, and
        // setMimetypes then sizes its quota from the count those left behind.
        new Thread(() -> {
            ShortcutManagerCompat.removeAllDynamicShortcuts(context);
            setFrequentContacts(context);
            setMimetypes(context);
        }).start();
    }
}
