/*
 * Static helpers that build and show IroniconsDialog instances for common prompts: the no-internet
 * notice, theme choice, group rename, call confirmation and home screen shortcut creation. Each
 * helper inflates a dialog with a layout, fills its views and attaches confirm, cancel or
 * list-item handlers that do the work and then dismiss. Results leave through intents,
 * Preferences, ContactHelper or a DialogListener. Call confirmation requests CALL_PHONE with
 * PERMISSION_REQUEST when it is missing and leaves the dialog open. Shortcut creation uses pinned
 * shortcuts on Android O and later and a confirmation dialog before that.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class DialogHelper {

    /**
     * Request code passed to requestPermissions by both call paths in verifyCall, so the
     * activity's permission result callback can match it.
     */
    private static final int PERMISSION_REQUEST = 8;

    private DialogHelper() {
        // private constructor
    }

    /**
     * Offers to open the data roaming settings screen; confirm and cancel both close the dialog.
     */
    static void noInternet(final Context context) {
        final IroniconsDialog dialog = new IroniconsDialog(context, R.string.no_internet_title, R.layout.dialog_no_internet);

        dialog.setOnConfirmListener(view -> {
            try {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is needed because the parameter is only a Context, which
                // need not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context.getApplicationContext(), R.string.cant_change_mobile_data, Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        });

        dialog.setOnCancelListener((View.OnClickListener) view -> dialog.dismiss());
    }

    /**
     * Lists theme names from R.array.themes with the current theme marked, and stores the one the
     * user taps.
     */
    static void pickTheme(final Activity activity) {
        final IroniconsDialog dialog = new IroniconsDialog(activity, R.string.select_a_theme, R.layout.dialog_listview);
        final Preferences p = new Preferences(activity);
        String[] itemArray = activity.getResources().getStringArray(R.array.themes);
        ArrayList<String> itemList = new ArrayList<>();
        Collections.addAll(itemList, itemArray);
        ListView listView = dialog.findViewById(R.id.dialog_listview);
        listView.setAdapter(new ThemeArrayAdapter(activity, itemList, p.getThemeInt()));
        final int oldTheme = p.getThemeInt();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The clicked position indexes R.array.themes_values, so that array must stay in the
            // same order as R.array.themes; tapping the third name stores the third value.
            int newTheme = activity.getResources().getIntArray(R.array.themes_values)[position];
            p.setTheme(newTheme);
            // Tells the backup service that preferences changed, so the new theme is included in
            // the next backup.
            new BackupManager(activity).dataChanged();

            dialog.dismiss();

            // Only a real change restarts: the activity finishes and MainActivity is relaunched
            // with the settings action, while picking the current theme just closes the dialog.
            if (newTheme != oldTheme) {
                activity.finish();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setAction("com.evmelia.ironicons.ACTION_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    interface DialogListener {
        void onDialogSuccess();
        void onDialogFail();
    }

    /**
     * Wraps a single contact in a one-element ContactList and delegates to the list version.
     */
    static void showCreateShortcut(final Activity activity, Contact contact) {
        ContactList contactList = new ContactList();
        contactList.add(contact);
        showCreateShortcut(activity, contactList);
    }

    /**
     * Pre-fills the group's current name and renames the group through ContactHelper, reporting
     * the result to the listener.
     */
    static void showGroupNameDialog(final Context context, final ContactList oldList, final DialogListener listener) {
        final IroniconsDialog dialog = new IroniconsDialog(context, R.string.rename_contact, R.layout.dialog_change_group_name);
        final String prevName = oldList.getName();

        TextView name = dialog.findViewById(R.id.dialog_change_name_edittext);
        name.append(oldList.getName());

        dialog.setOnConfirmListener(view -> {
            EditText editText = dialog.findViewById(R.id.dialog_change_name_edittext);
            String newName = editText.getText().toString();
            // An unchanged name closes the dialog without calling either listener method. Any
            // other name, including an empty one, goes to ContactHelper.updateGroupName, whose
            // boolean result picks success or failure.
            if (newName.equals(prevName)) {
                dialog.dismiss();
            } else if (ContactHelper.updateGroupName(context, oldList, newName, false)) {
                listener.onDialogSuccess();
                Toast.makeText(context.getApplicationContext(), R.string.contact_name_updated, Toast.LENGTH_LONG).show();
            } else {
                listener.onDialogFail();
                Toast.makeText(context.getApplicationContext(), R.string.cant_update_group, Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });


        // Cancelling counts as a failure for the listener.
        dialog.setOnCancelListener((View.OnClickListener) view -> {
            listener.onDialogFail();
            dialog.dismiss();
        });
    }

    /**
     * Asks for call confirmation: a single contact gets a dialog with its photo and number, and
     * several contacts get a list of those that have phone numbers.
     */
    static void verifyCall(final Activity activity, final ContactList contactList) {
        IroniconsDialog dialog;
        if (contactList.size() == 1) {
            // A lone contact that is not a ContactPhone has no number to call, so only a toast is
            // shown and no dialog opens.
            if (!(contactList.get(0) instanceof ContactPhone)) {
                Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.no_number_available), Toast.LENGTH_LONG).show();
                return;
            }

            String message = String.format(activity.getResources().getString(R.string.verify_call_single), contactList.get(0).getName(activity));
            dialog = new IroniconsDialog(activity, message, R.layout.dialog_confirm_call);
            final IroniconsDialog finalDialog = dialog;
            dialog.setOnConfirmListener(view -> {
                // Without CALL_PHONE the permission is requested and the dialog stays open, so the
                // user can confirm again after granting it.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST);
                } else {
                    // ACTION_CALL places the call directly instead of opening the dialer, which is
                    // why the permission check comes first.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactList.get(0).compose(activity)));
                    activity.startActivity(intent);
                    finalDialog.dismiss();
                }
            });
            Options opts = new Options();
            opts.width = activity.getResources().getDimensionPixelSize(R.dimen.contact_icon_large);
            opts.height = activity.getResources().getDimensionPixelOffset(R.dimen.contact_icon_large);
            opts.round = true;
            opts.crop = true;
            opts.fitExact = true;
            // The avatar background is picked from the name's hash, so a given name keeps its
            // color; a hash of 13 with 5 colors picks index 3.
            int position = Math.abs(contactList.get(0).getName(activity).hashCode()) % ContactHelper.BACKGROUND_COLORS.length;
            opts.backgroundColor = ContactHelper.BACKGROUND_COLORS[position];
            Bitmap contactPicture = BitmapRepository.get().decodeContact(activity, contactList.get(0), opts);
            ((ImageView) dialog.findViewById(R.id.dialog_contact)).setImageBitmap(contactPicture);
            ((TextView) dialog.findViewById(R.id.dialog_number)).setText(contactList.get(0).compose(activity));

            dialog.setOnCancelListener((View.OnClickListener) view -> {
                finalDialog.dismiss();
            });
        } else {
            // Only ContactPhone entries go into the list, so contacts without a number can't be
            // chosen; if none qualify the list is empty.
            ContactList contactListPhone = new ContactList();
            for (int i = 0; i < contactList.size(); ++i)
                if (contactList.get(i) instanceof ContactPhone)
                    contactListPhone.add(contactList.get(i));

            dialog = new IroniconsDialog(activity, R.string.verify_call_multiple, R.layout.dialog_listview);
            final ListView listView = dialog.findViewById(R.id.dialog_listview);
            final ContactChooserAdapter adapter = new ContactChooserAdapter(activity);
            adapter.setContactList(contactListPhone);
            listView.setAdapter(adapter);

            final IroniconsDialog finalDialog = dialog;
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST);
                } else {
                    Contact contact = adapter.getItem(position);
                    // The number here is built with composeForMms, whereas the single-contact path
                    // uses compose.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact.composeForMms(activity)));
                    activity.startActivity(intent);
                    finalDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a round photo of the contacts at the launcher's large icon size and an intent that
     * reopens them in MainActivity, then pins a shortcut on Android O and later or asks for
     * confirmation before that.
     */
    static void showCreateShortcut(final Activity activity, ContactList contactList) {
        final IroniconsDialog dialog;
        Options opts = new Options();
        ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        int iconSize = mActivityManager.getLauncherLargeIconSize();
        opts.width = iconSize;
        opts.height = iconSize;
        opts.round = true;
        opts.crop = true;
        opts.fitExact = true;
        opts.allowSmaller = false;

        final Bitmap contactPhoto = BitmapRepository.get().decodeContacts(activity, contactList, opts);

        // Without pinned shortcuts, badge the photo with the small app icon in the corner
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The badge is the icon size divided by 2.5, truncated: a 192 px icon gets a 76 px
            // badge drawn at 116, 116, flush with the bottom-right corner.
            int smallIconSize = (int) (iconSize / 2.5f);
            Options smallOpts = new Options(smallIconSize, smallIconSize);
            smallOpts.fitExact = true;
            Bitmap smallIcon = BitmapRepository.get().decodeResource(activity, R.drawable.ic_icon_ironicon_small, smallOpts);

            Canvas canvas = new Canvas(contactPhoto);
            canvas.drawBitmap(smallIcon, iconSize - smallOpts.width, iconSize - smallOpts.height, null);
        }

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("duplicate", false);
        // The shortcut reopens MainActivity on ACTION_VIEW_CONTACTS with the recipients as a
        // string extra; CLEAR_TOP removes activities above an existing MainActivity when it is
        // launched.
        intent.setAction("com.evmelia.ironicons.ACTION_VIEW_CONTACTS");
        Bundle bundle = new Bundle();
        bundle.putString("com.evmelia.ironicons.EXTRA_CONTACT_LIST_STRING", contactList.composeRecipients(activity));
        intent.putExtras(bundle);

        // Contact extras are loaded before the name is read, and an empty list name falls back to
        // the joined contact names, full or short as the preference says.
        Contacts.getContactExtras(activity, contactList);
        String name = contactList.getName();
        if (TextUtils.isEmpty(name))
            name = contactList.getListNames(activity, new Preferences(activity).getShowFullNames());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            // Each set of recipients has its own id, so pinning one contact keeps the others.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, "pin_" + contactList.composeForSort());
            builder.setShortLabel(name);
            builder.setLongLabel(String.format(activity.getString(R.string.shortcut_description), name));
            builder.setIcon(Icon.createWithBitmap(contactPhoto));
            builder.setIntent(intent);
            // The launcher shows its own pin confirmation, so no app dialog is built here; passing
            // null means no callback is sent once the shortcut is pinned.
            shortcutManager.requestPinShortcut(builder.build(), null);
        } else {
            dialog = new IroniconsDialog(activity, R.string.dialog_create_shortcut_title, R.layout.dialog_confirm_shortcut);

            ImageView image = dialog.findViewById(R.id.dialog_contact);
            image.setImageBitmap(contactPhoto);

            dialog.setOnCancelListener((View.OnClickListener) view -> {
                dialog.dismiss();
            });

            dialog.setOnConfirmListener(view -> {
                // Before Android O the photo, already badged, is handed with the list to
                // Constants.createShortcutToContacts once the user confirms.
                dialog.dismiss();
                Constants.createShortcutToContacts(activity, contactList, contactPhoto);
            });
        }
    }
}
