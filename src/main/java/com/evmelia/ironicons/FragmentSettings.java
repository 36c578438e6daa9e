/*
 * Builds and wires the app's settings screen: onCreateView inflates the layout, creates a
 * Preferences object and calls setCheckBoxes, which swaps each placeholder CheckBox for a
 * SwitchCompat and attaches a listener that writes the new value to Preferences and, for most
 * switches, tells BackupManager the data changed. Row clicks open dialogs (font, signature, send
 * delay, delete old messages, database export and import) or system screens (ringtone picker,
 * notification channel settings, TTS data check). Results of the system screens return through
 * onActivityResult, routed by the request codes below, and a granted storage permission returns
 * through onRequestPermissionsResult. rootView and mPrefs are set once in onCreateView and read by
 * the listeners and dialogs, so those must not run before it.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentSettings extends AnimatedFragment {

    /**
     * Request codes for permissions and activity results; the values must stay distinct so
     * onActivityResult can tell which picker or check answered.
     */
    private static final int PERMISSION_REQUEST = 1003;
    private static final int RINGTONE_CODE = 1001;
    private static final int TTS_REQUEST = 1002;
    private static final int SEND_RINGTONE_CODE = 1004;

    public static FragmentSettings newInstance() {
        return new FragmentSettings();
    }

    /**
     * Inflated settings layout, kept so listeners and the dialog launchers can look up rows and
     * summaries long after onCreateView returns.
     */
    private ViewGroup rootView;
    private Preferences mPrefs;

    /**
     * Handles only the storage request made by the auto-save switch. On a grant it re-checks that
     * switch, which fires its listener again with true, storing the setting and, now that the
     * permission is held, skipping a second request. A denial or an empty result array leaves the
     * switch off as the listener left it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((CompoundButton) rootView.findViewById(R.id.auto_save_attachments)).setChecked(true);
        }
    }

    /**
     * An answer with no data Intent is ignored for every request code, so a TTS check that returns
     * no data never reaches the install prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        switch (requestCode) {
            // A null picked URI leaves the stored notification ringtone as it was.
            case RINGTONE_CODE:
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedUri != null) {
                    mPrefs.setRingtone(pickedUri.toString());
                }
                break;

            case TTS_REQUEST:
                // Any result other than CHECK_VOICE_DATA_PASS counts as missing voice data, so the
                // user is offered the engine's install screen if one can be resolved. The
                // bluetooth setting stays stored as on either way.
                if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    PackageManager manager = mActivity.getPackageManager();

                    ResolveInfo info = manager.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info == null) {
                        // not able to find the activity which should be started for this intent
                        Toast.makeText(mActivity, R.string.cant_install_tts, Toast.LENGTH_SHORT).show();
                    } else {
                        mActivity.startActivity(installIntent);
                    }
                }
                break;

            // The send picker allows silent; if it returns no URI, the stored send ringtone is
            // left unchanged.
            case SEND_RINGTONE_CODE:
                Uri pickedSendUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (pickedSendUri != null) {
                    mPrefs.setSendRingtone(pickedSendUri.toString());
                }
                break;
        }
    }

    /**
     * rootView and mPrefs must be assigned before setCheckBoxes, because it reads both to find
     * views and seed every switch.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        mPrefs = new Preferences(mActivity);

        setCheckBoxes();

        return rootView;
    }

    /**
     * Replaces the CheckBox placeholder with a SwitchCompat that reuses its id and layout params,
     * so later findViewById(resource) calls, such as the cast in onRequestPermissionsResult,
     * return the switch. The placeholder's params must be LinearLayout.LayoutParams or the cast
     * throws. addView without an index appends, so the switch goes last in its holder. The checked
     * state is set here, before callers attach their listener, so seeding the initial value never
     * triggers a save.
     */
    private CompoundButton setCheckBox(int resource, boolean isChecked) {
        CheckBox tempCheckBox = rootView.findViewById(resource);
        SwitchCompat cb = new SwitchCompat(mActivity);
        cb.setLayoutParams((LinearLayout.LayoutParams) tempCheckBox.getLayoutParams());
        ViewGroup holder = (ViewGroup) tempCheckBox.getParent();
        holder.removeView(tempCheckBox);
        cb.setId(resource);
        holder.addView(cb);
        cb.setChecked(isChecked);
        return cb;
    }

    /**
     * Every row is wired once per created view. Switch listeners persist their value immediately,
     * while rows that open dialogs persist only when the dialog is confirmed.
     */
    private void setCheckBoxes() {

        rootView.findViewById(R.id.app_theme).setOnClickListener(view -> DialogHelper.pickTheme(mActivity));

        rootView.findViewById(R.id.settings_default_wallpaper).setOnClickListener(view -> mActivity.showWallpaperSelector(null));

        // One BackupManager is shared by all listeners below. dataChanged only flags that backup
        // data changed; it does not run a backup itself.
        final BackupManager backupManager = new BackupManager(mActivity);

        rootView.findViewById(R.id.preferences_font).setOnClickListener(view -> {
            final IroniconsDialog dialog = new IroniconsDialog(mActivity, getResources().getString(R.string.preferences_fonts),
                    R.layout.dialog_listview);

            FontAdapter fontsAdapter = new FontAdapter(mActivity);
            final ListView listView = dialog.findViewById(R.id.dialog_listview);
            if (listView != null) {
                listView.setAdapter(fontsAdapter);
                // The clicked list position is stored directly as the font value, so the adapter's
                // order defines what each stored number means.
                listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                    if (mActivity != null) {
                        mPrefs.setFont(i);
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        });

        setCheckBox(R.id.show_transitions, mPrefs.getShowTransitions())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setShowTransitions(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.volume_key_font, mPrefs.getVolumeKeysChangeFont())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setVolumeKeysChangeFont(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.enable_volume_as_camera, mPrefs.getVolumeAsCameraEnabled())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setVolumeAsCameraEnabled(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.show_contact_full_names, mPrefs.getShowFullNames())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setShowFullNames(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.show_contact_pictures, mPrefs.getShowContactPictures())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setShowContactPictures(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.download_wifi, mPrefs.getDownloadWifiOnly())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setDownloadWifiOnly(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.hide_nsfw, mPrefs.getHideNsfw())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setHideNsfw(b);
                    backupManager.dataChanged();
                });

        // When turned on without READ_EXTERNAL_STORAGE on API 23 or later, the listener first
        // stores true and requests the permission, then unchecks itself. That re-enters this
        // listener with false, storing false, so the setting is only true once
        // onRequestPermissionsResult re-checks the switch after a grant.
        setCheckBox(R.id.auto_save_attachments, mPrefs.getAutoSaveAttachments())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setAutoSaveAttachments(b);
                    backupManager.dataChanged();

                    if (b && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                        
                        compoundButton.setChecked(false);
                    }
                });

        setCheckBox(R.id.enable_link_preview, mPrefs.getLinkPreviewEnabled())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setLinkPreviewEnabled(b);
                    backupManager.dataChanged();
                });

        // Turning mobile-only off also invalidates the Contacts data. The favorites are
        // invalidated in both directions, so they are rebuilt under the new filter.
        setCheckBox(R.id.only_show_mobile_contacts, mPrefs.getMobileOnly())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setMobileOnly(b);
                    if (!b) {
                        Contacts.getInstance(mActivity);
                        Contacts.invalidate(mActivity);
                    }
                    backupManager.dataChanged();
                    Contacts.getInstance(mActivity).invalidateFavorites();
                });

        setCheckBox(R.id.enable_update_contacts, mPrefs.getUpdateContacts())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setUpdateContacts(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.enable_insert_contacts, mPrefs.getInsertContacts())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setInsertContacts(b);
                    backupManager.dataChanged();
                });

        rootView.findViewById(R.id.preferences_blocked).setOnClickListener(view -> {
            mActivity.showBlockedContacts();
        });

        setCheckBox(R.id.sync_legacy_database, mPrefs.getSyncLegacy())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setSyncLegacy(b);
                    backupManager.dataChanged();
                });

        // The initial state comes from asking the system whether this app is the default SMS app,
        // not from a stored preference.
        setCheckBox(R.id.is_default_app, CommonUtilities.isDefaultSmsApp(mActivity))
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    // Only turning the switch on does anything; it asks the system to make this
                    // app the default SMS app (the SMS role from Android 10). Turning it off
                    // changes no stored value and the switch is not updated from the result.
                    if (b) {
                        CommonUtilities.requestDefaultSms(mActivity);
                    }
                });

        rootView.findViewById(R.id.import_sms).setOnClickListener(view -> {
            LegacyImportService.startService(mActivity);
        });

        // Export reports through the listener: onProgress moves the bar, and onComplete or onError
        // shows a toast and dismisses the dialog. If the layout has no progress bar, no export is
        // started.
        rootView.findViewById(R.id.preferences_backup_database).setOnClickListener(view -> {
            final IroniconsDialog dialog = new IroniconsDialog(mActivity,
                    R.string.export_database_progress, R.layout.dialog_database_progress);

            final ProgressBar progressBar = dialog.findViewById(R.id.dialog_progressbar);
            if (progressBar != null) {

                // The toast context is captured when the row is clicked, so the callbacks do not
                // look up mActivity later.
                final Context context = mActivity.getBaseContext();

                DbHelper.exportDatabase(mActivity, new DbHelper.OnSyncProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onComplete() {
                        Toast.makeText(context, R.string.database_backed_up, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(context, R.string.database_not_backed_up, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });

            }
        });

        // Restore mirrors export, with the same listener contract; here the captured toast context
        // is the activity itself.
        rootView.findViewById(R.id.preferences_restore_database).setOnClickListener(view -> {
            final IroniconsDialog dialog = new IroniconsDialog(mActivity,
                    R.string.restore_database_progress, R.layout.dialog_database_progress);

            final ProgressBar progressBar = dialog.findViewById(R.id.dialog_progressbar);
            if (progressBar != null) {
                final Context context = mActivity;

                DbHelper.importDatabase(mActivity, new DbHelper.OnSyncProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onComplete() {
                        Toast.makeText(context, R.string.database_restored, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(context, R.string.database_not_restored, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
            }
        });

        // Both unit arrays are indexed by the same stored unit position, so they must list the
        // same units in the same order.
        final TextView deleteMessagesText = rootView.findViewById(R.id.preferences_delete_old_messages_text);
        String[] singleUnits = getResources().getStringArray(R.array.delete_old_messages_units_single);
        String[] pluralUnits = getResources().getStringArray(R.array.delete_old_messages_units);
        boolean deleteMessages = mPrefs.getDeleteOldMessages();

        // Turning the switch on stores true and opens the dialog; the number and unit keep their
        // earlier values until the dialog is confirmed. Turning it off only resets the summary
        // text.
        setCheckBox(R.id.preferences_delete_old_messages, deleteMessages)
                .setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mPrefs.setDeleteOldMessages(isChecked);
                    if (isChecked) {
                        launchDeleteMessageDialog();
                    } else {
                        deleteMessagesText.setText(R.string.preferences_dont_delete);
                    }
                });

        // The summary uses the singular unit name only when the number is 1. For example, 1 with
        // unit 0 takes singleUnits[0], and 3 takes pluralUnits[0]. With the setting off, the text
        // keeps whatever the layout gives it.
        if (deleteMessages) {
            int number = mPrefs.getDeleteMessagesNumber();
            deleteMessagesText.setText(String.format(getResources().getString(R.string.delete_old_messages_format),
                    number, number == 1 ? singleUnits[mPrefs.getDeleteMessagesUnit()] : pluralUnits[mPrefs.getDeleteMessagesUnit()]));
        }

        // The row reopens the dialog only while deletion is enabled, so a tap on a disabled row
        // does nothing.
        rootView.findViewById(R.id.preferences_delete_old_messages_layout).setOnClickListener(view -> {
            if (mPrefs.getDeleteOldMessages()) {
                launchDeleteMessageDialog();
            }
        });

        // While notify is on, the app-notifications row is faded to 0.4 alpha and its switch
        // disabled; turning it off fades the row back to full opacity and re-enables the switch.
        // The animation always starts from the opposite end value, not from the current alpha.
        setCheckBox(R.id.notify, mPrefs.getNotify())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setNotify(b);
                    backupManager.dataChanged();
                    final View notifyLayout = rootView.findViewById(R.id.notify_ironicons_notifications_layout);

                    if (b) {
                        Animator animator = ObjectAnimator.ofFloat(notifyLayout, "alpha", 1f, 0.4f);
                        animator.setDuration(getResources().getInteger(R.integer.transition_time));
                        animator.start();
                        (notifyLayout.findViewById(R.id.notify_ironicons_notifications)).setEnabled(false);
                    } else {
                        Animator animator = ObjectAnimator.ofFloat(notifyLayout, "alpha", 0.4f, 1f);
                        animator.setDuration(getResources().getInteger(R.integer.transition_time));
                        animator.start();
                        (notifyLayout.findViewById(R.id.notify_ironicons_notifications)).setEnabled(true);
                    }
                });

        setCheckBox(R.id.notify_ironicons_notifications, mPrefs.getIroniconsNotifications())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setIroniconsNotifications(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.notify_sound, mPrefs.getNotifySound())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setNotifySound(b);
                    backupManager.dataChanged();
                });

        // Applies the same dimmed, disabled state at creation without animation, so the row
        // matches a stored notify value of true.
        if (mPrefs.getNotify()) {
            // notify ironicons layout
            (rootView.findViewById(R.id.notify_ironicons_notifications_layout)).setAlpha(0.4f);
            (rootView.findViewById(R.id.notify_ironicons_notifications)).setEnabled(false);
        }

        // From Android 8 the sound is set per notification channel, so the in-app ringtone row is
        // hidden and the system channel settings are opened instead. The channel id passed here
        // must match the id the channel was created with, or the system cannot show that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootView.findViewById(R.id.ringtone).setVisibility(View.GONE);
            rootView.findViewById(R.id.notification_settings).setOnClickListener(view -> {
                Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
                i.putExtra(Settings.EXTRA_CHANNEL_ID, "ironicons_message_channel");
                startActivity(i);
            });
        } else {
            rootView.findViewById(R.id.notification_settings).setVisibility(View.GONE);
            // Before Android 8, the picker shows the default entry but no silent option, and its
            // answer returns to onActivityResult under RINGTONE_CODE.
            rootView.findViewById(R.id.ringtone).setOnClickListener(view -> {
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mPrefs.getRingtone());
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(i, RINGTONE_CODE);
            });
        }

        // The send-ringtone row is faded to 0.4 alpha while the send sound is off; the same rule
        // is applied at creation just below.
        setCheckBox(R.id.send_sound, mPrefs.getPlaySendSound())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setPlaySendRingtone(b);
                    backupManager.dataChanged();
                    rootView.findViewById(R.id.send_ringtone).setAlpha(b ? 1.0f : 0.4f);
                });

        if (!mPrefs.getPlaySendSound()) {
            (rootView.findViewById(R.id.send_ringtone)).setAlpha(0.4f);
        }

        // The click is ignored while the send sound is off. Unlike the notification picker, this
        // one offers silent, and its answer returns under SEND_RINGTONE_CODE.
        rootView.findViewById(R.id.send_ringtone).setOnClickListener(view -> {
            if (!mPrefs.getPlaySendSound()) {
                return;
            }

            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mPrefs.getSendRingtone(mActivity));
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            startActivityForResult(i, SEND_RINGTONE_CODE);
        });

        final View vibratePatternHolder = rootView.findViewById(R.id.notify_vibrate_pattern_holder);
        rootView.findViewById(R.id.notify_custom_vibrate_pattern).setOnClickListener(view -> {
            new DialogVibrate(mActivity);
        });

        // Vibration toggles the visibility of the custom pattern row, so the pattern row shows
        // only while vibration is on.
        setCheckBox(R.id.notify_vibrate, mPrefs.getNotifyVibrate())
                .setOnCheckedChangeListener((buttonView, isChecked) -> {
                    mPrefs.setNotifyVibrate(isChecked);
                    vibratePatternHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.notify_wearable, mPrefs.getNotifyWearable())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setNotifyWearable(b);
                    backupManager.dataChanged();
                });

        // Turning this on first checks that some activity can run the TTS data check. If none can,
        // the setting is stored as false. Otherwise it is stored as true before the check runs,
        // and a failed check only leads to the install prompt in onActivityResult; the setting is
        // not reverted.
        setCheckBox(R.id.notify_bluetooth, mPrefs.getNotifyBluetooth())
                .setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        // check we can find the activity to handle this intent
                        PackageManager packageManager = mActivity.getPackageManager();
                        if (checkIntent.resolveActivity(packageManager) == null) {
                            // cannot handle the intent, lets turn the preference off
                            mPrefs.setNotifyBluetooth(false);
                        } else {
                            // can handle it, lets turn the setting on, then open the check for tts data activity
                            mPrefs.setNotifyBluetooth(true);
                            startActivityForResult(checkIntent, TTS_REQUEST);
                        }
                    } else {
                        mPrefs.setNotifyBluetooth(false);
                    }

                    backupManager.dataChanged();
                });

        final TextView groupMmsSummary = rootView.findViewById(R.id.group_mms_summary);
        // The summary text follows the stored value, both here at creation and after each change
        // below, which reads the value back from Preferences.
        groupMmsSummary.setText(mPrefs.getRespondGroupAsMMS() ? R.string.preferences_group_messaging_summary : R.string.preferences_group_messaging_off_summary);
        setCheckBox(R.id.group_mms, mPrefs.getRespondGroupAsMMS())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setRespondGroupAsMMS(b);
                    groupMmsSummary.setText(mPrefs.getRespondGroupAsMMS() ? R.string.preferences_group_messaging_summary : R.string.preferences_group_messaging_off_summary);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.mms_auto_download, mPrefs.getMmsAutoDownload())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setMmsAutoDownload(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.long_messages_mms, mPrefs.getLongMms())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setLongMms(b);
                    backupManager.dataChanged();
                });

        setCheckBox(R.id.mms_read_report, mPrefs.getReadReport())
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    mPrefs.setReadReport(b);
                    backupManager.dataChanged();
                });

        // The dialog field is seeded by appending the stored signature. On confirm, the field's
        // text is stored as the signature, so an empty field clears it and shows the removed toast
        // instead of the set toast.
        rootView.findViewById(R.id.signature).setOnClickListener(view -> {
            IroniconsDialog dialog = new IroniconsDialog(mActivity, R.string.signature, R.layout.dialog_signature);
            TextView textView = dialog.findViewById(R.id.dialog_signature);
            if (textView != null) {
                textView.append(mPrefs.getSignature());
            }

            dialog.setOnConfirmListener(view1 -> {
                TextView textView1 = dialog.findViewById(R.id.dialog_signature);
                if (textView1 == null) {
                    return;
                }

                String signature = textView1.getText().toString();
                mPrefs.setSignature(signature);
                Toast.makeText(mActivity, TextUtils.isEmpty(signature) ? R.string.signature_removed : R.string.signature_set, Toast.LENGTH_LONG).show();

                dialog.dismiss();
            });

            dialog.setOnCancelListener((View.OnClickListener) view1 -> dialog.dismiss());
        });

        int delay = mPrefs.getMessageDelay();
        final TextView delaySummary = rootView.findViewById(R.id.preferences_delay_sending_messages_text);
        // No separate enabled flag is stored; the switch is on exactly when the stored delay is
        // above zero. Turning it on changes nothing until the dialog is confirmed, while turning
        // it off stores a delay of 0.
        setCheckBox(R.id.preferences_delay_sending_messages, delay > 0)
                .setOnCheckedChangeListener((compoundButton, b) -> {
                    if (b) {
                        launchDelayDialog();
                    } else {
                        mPrefs.setMessageDelay(0);
                        delaySummary.setText(R.string.preferences_dont_delay);
                    }
                });

        // The unit is singular only for exactly one second. For example, a delay of 1 uses
        // R.string.second, and a delay of 5 uses R.string.seconds.
        if (delay > 0) {
            delaySummary.setText(String.format(getResources().getString(R.string.delay_messages_format),
                    delay, getResources().getString(delay == 1 ? R.string.second : R.string.seconds)));
        } else {
            delaySummary.setText(R.string.preferences_dont_delay);
        }

        // Unlike the delete row, this row opens the dialog even when the switch is off, and
        // confirming a non-zero delay does not turn the switch on.
        rootView.findViewById(R.id.preferences_delay_sending_messages_layout).setOnClickListener(view -> {
            launchDelayDialog();
        });

        setCheckBox(R.id.preferences_show_suggestions, mPrefs.getShowSuggestions()).
                setOnCheckedChangeListener((compoundButton, b) -> mPrefs.setShowSuggestions(b));

    }

    /**
     * Shows a spinner of whole seconds from 0 to 30, where each position equals its value, and
     * stores the chosen position as the delay on confirm.
     */
    private void launchDelayDialog() {
        final IroniconsDialog dialog = new IroniconsDialog(mActivity,
                R.string.dialog_delay_messages, R.layout.dialog_delay_messages);
        final Spinner spinner = dialog.findViewById(R.id.dialog_delay_messages_spinner);
        List<Integer> items = new ArrayList<>();
        // Items 0 through 30 make position and delay the same number, which lets setSelection take
        // the stored delay directly; a stored delay outside 0..30 has no matching position.
        for (int i = 0; i < 31; i++) {
            items.add(i);
        }
        ArrayAdapter<Integer> spinnerAdapter = new ArrayAdapter<Integer>(mActivity,
                R.layout.delete_spinner_units, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinner == null) {
            return;
        }

        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(mPrefs.getMessageDelay());

        dialog.setOnCancelListener((View.OnClickListener) view -> dialog.dismiss());

        final TextView delayText = rootView.findViewById(R.id.preferences_delay_sending_messages_text);

        dialog.setOnConfirmListener(view -> {
            int number = spinner.getSelectedItemPosition();

            mPrefs.setMessageDelay(number);

            // Confirming 0 unchecks the delay switch, whose listener stores 0 again and resets the
            // summary. The summary is then set here a second time to the same text.
            if (number > 0) {
                delayText.setText(String.format(getResources().getString(R.string.delay_messages_format),
                        number, getResources().getString(number == 1 ? R.string.second : R.string.seconds)));
            } else {
                ((CompoundButton) rootView.findViewById(R.id.preferences_delay_sending_messages)).setChecked(false);
                delayText.setText(R.string.preferences_dont_delay);
            }

            dialog.dismiss();
        });
    }

    /**
     * Shows a count spinner (1 to 30) and a unit spinner, switching unit names between singular
     * and plural to match the count. The count and unit index are stored only on confirm.
     */
    private void launchDeleteMessageDialog() {
        final IroniconsDialog dialog = new IroniconsDialog(mActivity,
                R.string.dialog_delete_old_messages, R.layout.dialog_delete_old_messages);
        final String[] singleUnits = getResources().getStringArray(R.array.delete_old_messages_units_single);
        final String[] pluralUnits = getResources().getStringArray(R.array.delete_old_messages_units);
        final Spinner spinner = dialog.findViewById(R.id.dialog_delete_old_messages_number);
        final Spinner spinnerUnit = dialog.findViewById(R.id.dialog_delete_old_messages_unit);
        if (spinner == null || spinnerUnit == null) {
            return;
        }

        List<Integer> items = new ArrayList<>();
        // Items start at 1, so spinner position is the count minus one; a stored count of 7
        // selects position 6.
        for (int i = 1; i < 31; i++) {
            items.add(i);
        }
        ArrayAdapter<Integer> spinnerAdapter = new ArrayAdapter<>(mActivity,
                R.layout.delete_spinner_units, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(mPrefs.getDeleteMessagesNumber() - 1);
        // Each count selection rebuilds the unit adapter: position 0 (a count of 1) takes the
        // singular names, and any other position takes the plural names. The unit position is read
        // before setAdapter, because a new adapter resets the selection, and then restored, so
        // both arrays must be the same length.
        spinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int unitPosition = spinnerUnit.getSelectedItemPosition();
                if (i == 0) {
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity,
                            R.layout.delete_spinner_units, singleUnits);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerUnit.setAdapter(spinnerArrayAdapter);
                } else {
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity,
                            R.layout.delete_spinner_units, pluralUnits);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerUnit.setAdapter(spinnerArrayAdapter);
                }
                spinnerUnit.setSelection(unitPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Starts with singular names. The count listener runs when the count spinner reports its
        // selection and swaps to plural names if needed.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity,
                R.layout.delete_spinner_units, singleUnits);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(spinnerArrayAdapter);

        spinnerUnit.setSelection(mPrefs.getDeleteMessagesUnit());

        dialog.setOnConfirmListener(view -> {
            // The count is position plus one. For example, count position 4 with unit index 1
            // gives 5 and pluralUnits[1], lowercased with the default locale, in the summary.
            // Count position 0 would use singleUnits instead.
            int number = spinner.getSelectedItemPosition() + 1;
            String prompt = number == 1 ? singleUnits[spinnerUnit.getSelectedItemPosition()] :
                    pluralUnits[spinnerUnit.getSelectedItemPosition()];
            String summary = String.format(getResources().getString(R.string.delete_old_messages_format),
                    number, prompt.toLowerCase(Locale.getDefault()));

            TextView deleteMessagesText = rootView.findViewById(R.id.preferences_delete_old_messages_text);
            deleteMessagesText.setText(summary);

            // The number and the unit index are saved only here, after the summary text has been
            // updated, so cancelling leaves both stored values as they were.
            mPrefs.setDeleteMessagesNumber(number);
            mPrefs.setDeleteMessagesUnit(spinnerUnit.getSelectedItemPosition());
            dialog.dismiss();
        });

        dialog.setOnCancelListener((View.OnClickListener) view -> dialog.dismiss());
    }
}
