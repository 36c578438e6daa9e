/*
 * Robolectric tests that drive MainActivity as a user would, through registering a number, editing
 * the profile and flipping every setting, and then check what the app stored in Preferences, its
 * content provider, the job scheduler, notifications and files. Each test starts the in-JVM
 * StubServer and grants permissions before it runs. requestCode submits the number and waits for
 * the server to log the SMS and for the app to restart itself. register then feeds that SMS back
 * through the SMS retriever broadcast and runs the job it schedules. Helpers poll shared state
 * with Phone.waitFor: the latest ShadowDialog, the app's JobScheduler and the ThreadContract rows.
 */
package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmelia.ironicons.server.StubServer;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Registration, profile and settings, each from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub server's TLS runs in this JVM and can't use Conscrypt
public class AccountTest {
    /**
     * The same number in two forms: NATIONAL is what the user types with Great Britain selected,
     * and NUMBER is the international form that StubServer's SMS log is keyed by. Dropping the
     * leading 0 and the spaces and adding +44 turns "020 7946 0018" into "+442079460018".
     */
    static final String NATIONAL = "020 7946 0018", NUMBER = "+442079460018";

    @Before
    public void setUp() {
        // Runs before every test, so the registration and profile requests in each test have a
        // server to answer them.
        StubServer.start();
        Phone.grantPermissions(); // a new user
    }

    /**
     * The app's scheduler, where tests look up pending jobs by id to see that an action queued
     * work without running it.
     */
    private static JobScheduler jobs() {
        return Phone.app().getSystemService(JobScheduler.class);
    }

    /**
     * Counts every saved message row (null projection, selection and order), so assertions compare
     * whole-table totals rather than one conversation's.
     */
    private static int messages() {
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Ordering by _id DESC makes the first row the newest message, and only that message is
     * examined. The helper returns null when there are no rows or the newest message has no
     * attachments, which lets it serve as a polling condition until a sent attachment is stored.
     */
    private static Attachment lastAttachment() {
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI,
                null, null, null, "_id DESC")) {
            MessageContainer message = cursor != null && cursor.moveToFirst() ? MessageLoader.load(Phone.app(), cursor) : null;
            return message == null || message.getAttachments().size() == 0 ? null : message.getAttachments().getAttachment(0);
        }
    }

    private static Dialog dialog() {
        // The wait covers a dialog that is shown after the click that opens it has returned.
        // Callers must open their dialog just before calling, because this returns whatever dialog
        // was created most recently.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The user, sent to registration by the start or asking for it, picks the country, enters the
     * number and sends it; the app restarts to wait for the code.
     */
    static void requestCode() {
        MainActivity activity = Phone.start().get();
        // A new user's start already shows verification; otherwise registration is opened
        // explicitly, so this helper also works for a user who is asked to register again.
        if (!(activity.getVisibleFragment() instanceof FragmentVerification)) {
            activity.startRegistration();
        }
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentVerification);
        View page = activity.getVisibleFragment().getView();
        Spinner countries = page.findViewById(R.id.verification_spinner);
        for (int i = 0; i < countries.getCount(); i++) {
            // Matches on the country's code rather than its position, so changing the spinner's
            // order doesn't break the test.
            if (((Country) countries.getItemAtPosition(i)).code.equals("gb")) {
                countries.setSelection(i);
            }
        }
        TextView phoneCode = page.findViewById(R.id.verification_country_code);
        // The dial prefix is filled in by the spinner's selection handling rather than
        // synchronously, so the number is entered only once "+44" shows.
        Phone.waitFor(() -> phoneCode.getText().toString().equals("+44"));
        ((EditText) page.findViewById(R.id.verification_phonenumber)).setText(NATIONAL);
        page.findViewById(R.id.verification_submit).performClick();
        // The page's thread finishes the activity, then starts it again.
        Phone.waitFor(() -> StubServer.lastSms(NUMBER) != null && activity.isFinishing()
                && shadowOf(Phone.app()).peekNextStartedActivity().getComponent() != null);
        // Unlike the peek in the wait above, this takes the started intent off the queue, so later
        // checks see only later starts.
        Intent restart = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // While the code is awaited, the start shows the thread list.
        assertTrue(Phone.start().get().getVisibleFragment() instanceof FragmentThreads);
    }

    /** Registers as a new user does; the code comes back by the SMS retriever. */
    static MainActivity register() {
        requestCode();
        // Delivers, as a successful retrieval, the very SMS the stub server sent to NUMBER; the
        // app's receiver answers by scheduling the job with id 8, which the next two lines wait
        // for and run.
        Phone.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, StubServer.lastSms(NUMBER)));
        Phone.waitFor(() -> jobs().getPendingJob(8) != null);
        Phone.runJob(8);
        // A fresh start after the job, so the returned activity reflects the stored registration.
        return Phone.start().get();
    }

    /**
     * A new phone's start, past the gate, shows registration; the number registered, the
     * server's hash and key are kept and the start shows the thread list.
     */
    @Test
    public void newUserRegistersNumber() {
        // Before any registration, the start itself lands on the verification page.
        assertTrue(Phone.start().get().getVisibleFragment() instanceof FragmentVerification);
        MainActivity activity = register();
        Preferences preferences = new Preferences(Phone.app());
        // Stored as numbers: the prefix 44 and the national number 2079460018, without its leading
        // zero or spaces.
        assertEquals(44, preferences.getPhoneCode());
        assertEquals(2079460018L, preferences.getNumber());
        assertTrue(preferences.isRegistered());
        // Only the lengths of the server's hash (64) and of the "key" string in default
        // preferences (32) are checked, not their contents.
        assertEquals(64, preferences.getRegistrationHash().length());
        assertEquals(32, PreferenceManager.getDefaultSharedPreferences(activity).getString("key", "").length());
        assertTrue(preferences.getRegistrationTime() > 0);
        assertTrue(activity.getVisibleFragment() instanceof FragmentThreads);
    }

    /**
     * The code may come by the radio instead (SmsReceiver): it is not kept as a message. A wrong
     * code asks for registration again: a notification on a channel that exists, which opens the
     * registration once, as does the next start, over the thread list, until the right code ends
     * the need.
     */
    @Test
    public void codeByRadioAndWrongCodeAskAgain() {
        requestCode();
        // The verification text arrives as an ordinary received SMS from another number, carrying
        // the wrong code.
        Phone.receiveSms("+447700900123", "<#>Ironicons Verification Code:0\n");
        Phone.waitFor(() -> jobs().getPendingJob(8) != null);
        Phone.runJob(8);
        // The verification SMS must not be stored as a conversation message.
        assertEquals(0, messages());
        Preferences preferences = new Preferences(Phone.app());
        assertFalse(preferences.isRegistered());
        NotificationManager manager = Phone.app().getSystemService(NotificationManager.class);
        Notification error = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Phone.app().getString(R.string.registration_error), shadowOf(error).getContentTitle());
        assertNotNull(manager.getNotificationChannel(error.getChannelId()));

        // Builds the activity from the intent saved in the notification's PendingIntent, as
        // tapping the notification would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(error.contentIntent).getSavedIntent()).setup().get();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentVerification);
        // Leaving registration falls back to the thread list.
        activity.onBackPressed();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentThreads);
        // A new start still opens registration, because the registration was never completed.
        MainActivity next = Phone.start().get();
        Phone.waitFor(() -> next.getVisibleFragment() instanceof FragmentVerification);
        // The full flow with the right code ends the need; this register call starts over from
        // requestCode.
        assertTrue(register().getVisibleFragment() instanceof FragmentThreads);
    }

    /** The profile's name, photo (camera, editor, upload) and bubble colour; the own vCard. */
    @Test
    public void profileChangesShowAndVCardIsSent() throws Exception {
        MainActivity activity = register();
        Preferences preferences = new Preferences(activity);
        // The drawer header is the way into the profile page.
        activity.findViewById(R.id.drawer_header).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentProfile);
        FragmentProfile profile = (FragmentProfile) activity.getVisibleFragment();
        View page = profile.getView();

        page.findViewById(R.id.profile_name_layout).performClick();
        Dialog nameDialog = dialog();
        ((EditText) nameDialog.findViewById(R.id.profile_change_edittext)).setText("Ann Example");
        nameDialog.findViewById(R.id.dialog_confirm).performClick();
        TextView drawerName = activity.findViewById(R.id.drawer_name);
        Phone.waitFor(() -> drawerName.getText().toString().equals("Ann Example"));
        assertEquals("Ann Example", ((TextView) page.findViewById(R.id.profile_name)).getText().toString());

        // The phone's camera app writes a red picture where the app asked.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        page.findViewById(R.id.profile_update_thumb).performClick();
        Phone.waitFor(() -> page.findViewById(R.id.attachments_camera) != null);
        page.findViewById(R.id.attachments_camera).performClick();
        Phone.waitFor(() -> page.findViewById(R.id.attachments_camera_photo) != null);
        page.findViewById(R.id.attachments_camera_photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Plays the camera app: a 400×300 red JPEG is written to the files-dir path named by
        // Attachment.PROFILE_THUMBNAIL_TEMP, which is where the app reads the capture from. The
        // result intent delivered next is empty.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), Attachment.PROFILE_THUMBNAIL_TEMP))) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // After the capture, the dialog offers editing; the editor's done action is what triggers
        // the upload.
        dialog().findViewById(R.id.dialog_edit).performClick();
        Phone.waitFor(() -> profile.getVisibleFragment() instanceof FragmentImageEditorParent);
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_done);
        // The profile picture URL becomes non-empty only once the upload has answered.
        Phone.waitFor(() -> !preferences.getProfilePictureUrl().isEmpty());
        assertEquals("profile.jpeg", Contacts.getSelf(activity).getThumbnailLocation());
        ImageView drawerPhoto = activity.findViewById(R.id.drawer_photo);
        // Polls the drawer photo's centre pixel with a tolerance (red above 200, green below 60),
        // because JPEG compression and scaling shift the exact RED value.
        Phone.waitFor(() -> {
            Bitmap photo = ((BitmapDrawable) drawerPhoto.getDrawable()).getBitmap();
            int centre = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
            return Color.red(centre) > 200 && Color.green(centre) < 60;
        });

        page.findViewById(R.id.contact_bubble_color).performClick();
        Dialog colours = dialog();
        ViewGroup swatches = colours.findViewById(R.id.color_chooser_history);
        // Picks the third swatch in the colour history, which the test expects to be
        // BUBBLE_COLORS[2].
        swatches.getChildAt(2).performClick();
        colours.findViewById(R.id.dialog_confirm).performClick();
        // ORing with 0xff000000 sets the alpha byte to fully opaque, so the expected value matches
        // the colour as stored even if the table entry has no alpha.
        int chosen = ContactHelper.BUBBLE_COLORS[2] | 0xff000000;
        assertEquals(chosen, preferences.getSelfBubbleColor());
        // The colour must reach the contact cache's self entry as well as Preferences.
        assertEquals(chosen, Contacts.getInstance(activity).getContact(activity, Contacts.SELF_TOKEN).getBubbleColor());

        // Sharing the profile goes through the contact chooser into a compose page with the vCard
        // attached; the send button is polled because it enables only once the card is ready.
        page.findViewById(R.id.profile_share).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentChooseContacts);
        View chooser = activity.getVisibleFragment().getView();
        ((EditText) chooser.findViewById(R.id.choose_contacts_edittext)).setText("+15551230000");
        chooser.findViewById(R.id.choose_contacts_done).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        View send = activity.getVisibleFragment().getView().findViewById(R.id.compose_send_button);
        Phone.waitFor(send::isEnabled);
        send.performClick();
        Phone.waitFor(() -> lastAttachment() != null);
        // Reads the sent vCard's bytes from the attachment's file inside the app.
        String vcard = new String(Files.readAllBytes(AttachmentHelper.getFile(activity, lastAttachment()).toPath()));
        assertTrue(vcard.contains("FN:Ann Example") && vcard.contains("PHOTO"));
        // Takes the value after "TEL;type=CELL:" up to the CRLF line end and strips every
        // non-digit. This makes the check independent of formatting: "+44 20 7946 0018" becomes
        // "442079460018", which ends with "2079460018".
        assertTrue(vcard.split("TEL;type=CELL:")[1].split("\r\n")[0].replaceAll("\\D", "").endsWith("2079460018"));
    }

    /** Each setting changes its preference, and where it is read follows. */
    @Test
    public void settingsChangeWhatTheySay() throws Exception {
        ActivityController<MainActivity> controller = Phone.start();
        MainActivity activity = controller.get();
        Preferences p = new Preferences(activity);
        // Removing the SMS role makes the default-app switch ask for it instead of showing it as
        // held.
        shadowOf(activity.getSystemService(RoleManager.class)).removeHeldRole(RoleManager.ROLE_SMS);
        activity.findViewById(R.id.drawer_settings).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);
        View page = activity.getVisibleFragment().getView();
        // No longer the default SMS app: the switch asks for the SMS role.
        page.findViewById(R.id.is_default_app).performClick();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Grants every permission back before the rest of the settings are exercised.
        Phone.grantAll();
        // ids and getters are parallel arrays of 24 entries: ids[i] is the switch whose preference
        // getters[i] reads. Both must keep the same order and length when a setting is added.
        int[] ids = {R.id.show_transitions, R.id.volume_key_font, R.id.enable_volume_as_camera,
                R.id.show_contact_full_names, R.id.show_contact_pictures, R.id.download_wifi, R.id.hide_nsfw,
                R.id.auto_save_attachments, R.id.enable_link_preview, R.id.only_show_mobile_contacts,
                R.id.enable_update_contacts, R.id.enable_insert_contacts, R.id.sync_legacy_database, R.id.notify,
                R.id.notify_ironicons_notifications, R.id.notify_sound, R.id.send_sound, R.id.notify_vibrate,
                R.id.notify_wearable, R.id.group_mms, R.id.mms_auto_download, R.id.long_messages_mms,
                R.id.mms_read_report, R.id.preferences_show_suggestions};
        BooleanSupplier[] getters = {p::getShowTransitions, p::getVolumeKeysChangeFont, p::getVolumeAsCameraEnabled,
                p::getShowFullNames, p::getShowContactPictures, p::getDownloadWifiOnly, p::getHideNsfw,
                p::getAutoSaveAttachments, p::getLinkPreviewEnabled, p::getMobileOnly,
                p::getUpdateContacts, p::getInsertContacts, p::getSyncLegacy, p::getNotify,
                p::getIroniconsNotifications, p::getNotifySound, p::getPlaySendSound, p::getNotifyVibrate,
                p::getNotifyWearable, p::getRespondGroupAsMMS, p::getMmsAutoDownload, p::getLongMms,
                p::getReadReport, p::getShowSuggestions};
        for (int i = 0; i < ids.length; i++) {
            // Each click must invert its boolean. The failure message is the switch's resource
            // entry name, so a failing assertion names the setting.
            boolean before = getters[i].getAsBoolean();
            page.findViewById(ids[i]).performClick();
            assertEquals(activity.getResources().getResourceEntryName(ids[i]), !before, getters[i].getAsBoolean());
        }
        // Volume keys no longer change the text size; vibration shows its pattern row.
        float offset = p.getFontOffset();
        // By this point the loop has flipped volume_key_font, and a false return means the
        // activity did not consume the key.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A delta of 0 requires the font offset to be exactly unchanged.
        assertEquals(offset, p.getFontOffset(), 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.notify_vibrate_pattern_holder).getVisibility());

        page.findViewById(R.id.notify_custom_vibrate_pattern).performClick();
        Dialog vibrate = dialog();
        View pad = vibrate.findViewById(R.id.dialog_vibrate_button);
        long now = SystemClock.uptimeMillis();
        // Both events carry the same timestamps, so any press length the app records comes from
        // its own clock during the sleep below, not from the events.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(20); // a press, timed by the clock
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        vibrate.findViewById(R.id.dialog_confirm).performClick();
        // One press and release records a pattern of two entries.
        assertEquals(2, p.getVibrationPattern().length);

        page.findViewById(R.id.preferences_font).performClick();
        ListView fonts = dialog().findViewById(R.id.dialog_listview);
        // The fourth font in the list must give a typeface other than the default.
        fonts.performItemClick(null, 3, 3);
        assertTrue(FontHolder.getFont(activity) != Typeface.DEFAULT);

        page.findViewById(R.id.preferences_delay_sending_messages).performClick();
        Dialog delay = dialog();
        ((Spinner) delay.findViewById(R.id.dialog_delay_messages_spinner)).setSelection(5);
        delay.findViewById(R.id.dialog_confirm).performClick();
        // Spinner position 5 stores a delay of 5.
        assertEquals(5, p.getMessageDelay());

        page.findViewById(R.id.preferences_delete_old_messages).performClick();
        Dialog delete = dialog();
        ((Spinner) delete.findViewById(R.id.dialog_delete_old_messages_number)).setSelection(2);
        ((Spinner) delete.findViewById(R.id.dialog_delete_old_messages_unit)).setSelection(1);
        delete.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(p.getDeleteOldMessages());
        // The test expects number position 2 and unit position 1 to mean three days: 3 × 24 × 3600
        // × 1000 = 259,200,000 ms.
        assertEquals(3 * 24 * 3600 * 1000L, p.getDeleteMessagesTime());

        page.findViewById(R.id.signature).performClick();
        Dialog signature = dialog();
        ((TextView) signature.findViewById(R.id.dialog_signature)).setText("Sent by Ann");
        signature.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("Sent by Ann", p.getSignature());

        page.findViewById(R.id.notification_settings).performClick();
        // The button opens the system page for the new-message channel rather than an in-app
        // screen.
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(Notifications.NEW_MESSAGE_CHANNEL_ID, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The TTS check runs where the phone has a checker; the switch stays on with it.
        ComponentName checker = new ComponentName("org.example.tts", "org.example.tts.Check");
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a fake activity answering ACTION_CHECK_TTS_DATA in the default category, so
        // the check intent resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(checker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(checker, filter);
        page.findViewById(R.id.notify_bluetooth).performClick();
        assertTrue(p.getNotifyBluetooth());
        // The switch starts the check for a result.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        page.findViewById(R.id.import_sms).performClick();
        // Importing only schedules the job with id 5; the test doesn't run it.
        assertNotNull(jobs().getPendingJob(5));

        // The backup keeps the messages of its time; the restore brings back just those.
        Phone.receiveSms("+15551234567", "Kept in the backup");
        // Each receive is awaited, so the backup captures exactly one message.
        Phone.waitFor(() -> messages() == 1);
        page.findViewById(R.id.preferences_backup_database).performClick();
        // Both database operations report completion by toast, so the toast text is the signal to
        // go on.
        Phone.waitFor(() -> activity.getString(R.string.database_backed_up).equals(ShadowToast.getTextOfLatestToast()));
        Phone.receiveSms("+15551234567", "Came after it");
        Phone.waitFor(() -> messages() == 2);
        page.findViewById(R.id.preferences_restore_database).performClick();
        Phone.waitFor(() -> activity.getString(R.string.database_restored).equals(ShadowToast.getTextOfLatestToast()));
        // The message received after the backup is gone once the backup is restored.
        assertEquals(1, messages());

        // Notifications on again: away from the app, a message vibrates with the recorded pattern;
        // with vibration off, it doesn't.
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The loop above turned notifications off, so this click turns them on again.
        page.findViewById(R.id.notify).performClick();
        // Pausing takes the app out of the foreground before the message arrives.
        controller.pause();
        Phone.receiveSms("+15557654321", "Buzz");
        Phone.waitFor(() -> Arrays.equals(p.getVibrationPattern(), shadowOf(vibrator).getPattern()));
        // Clears the recorded pattern so the check below can't be satisfied by the previous
        // message's vibration.
        ShadowVibrator.reset();
        // Vibration was switched on by the loop; this click turns it off.
        page.findViewById(R.id.notify_vibrate).performClick();
        Phone.receiveSms("+15557654322", "Quiet");
        // Waiting for the second notification ensures the quiet message was fully handled before
        // its vibration is checked.
        Phone.waitFor(() -> shadowOf(notifications).size() == 2);
        assertFalse(Arrays.equals(p.getVibrationPattern(), shadowOf(vibrator).getPattern()));
        // Brings the activity back so the blocked-contacts and theme steps act on a resumed page.
        controller.resume();

        page.findViewById(R.id.preferences_blocked).performClick();
        // Opening the blocked list and going back must return to settings, whose view the theme
        // step looks up again.
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentBlockedContacts);
        activity.onBackPressed();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);

        // The theme: the one in use is marked; another restarts the app in settings with it.
        activity.getVisibleFragment().getView().findViewById(R.id.app_theme).performClick();
        ListView themes = dialog().findViewById(R.id.dialog_listview);
        // Renders row 5 to check that the theme in use carries the selected radio drawable.
        ImageView mark = themes.getAdapter().getView(5, null, themes).findViewById(R.id.size_checked);
        assertEquals(R.drawable.radio_button_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // Picking another theme finishes the activity and starts it again with the new theme.
        themes.performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        // The relaunch is built from the intent the old activity started, so it must reopen
        // settings itself; the test expects row 1 to be the black theme.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Phone.waitFor(() -> restarted.getVisibleFragment() instanceof FragmentSettings);
        assertEquals(R.style.Ironicons_Theme_Black, restarted.getThemeResId());
    }
}
