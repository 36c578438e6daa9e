package com.evmelia.ironicons;

import static com.evmelia.ironicons.MessagingTest.lastMessage;
import static com.evmelia.ironicons.MessagingTest.lastSms;
import static com.evmelia.ironicons.MessagingTest.notified;
import static com.evmelia.ironicons.MessagingTest.outgoing;
import static com.evmelia.ironicons.MessagingTest.send;
import static com.evmelia.ironicons.MessagingTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupHelper;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;

import com.evmelia.ironicons.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub server's TLS runs in this JVM and can't use Conscrypt
public class MessagingMoreTest {
    /**
     * SELF is this phone's number. FRIEND registers with the server and STRANGER never does.
     */
    static final String SELF = "2025550171", FRIEND = "2025550172", STRANGER = "2025550173";

    @Before
    public void setUp() {
        Phone.grantAll();
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** A form POST to the stand-in server, as another phone's app would make it. */
    static JSONObject post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Keys go in unencoded and values are URL-encoded as UTF-8, with "&" only between
            // pairs. For example, ("a", "x y", "b", "1") becomes "a=x+y&b=1". The form must come
            // as key/value pairs, because an odd count makes form[i + 1] throw.
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, HttpURLConnection sends a POST rather than a GET.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a rejected request fails the test
        // instead of parsing an error body.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers +1 number with the server: the code it texts, sent back; returns the hash. */
    static String register(String number) throws Exception {
        post("https://www.verify.example/requestText2.php", "country_code", "1", "number", number);
        // The code is looked up only after requestText2 has made the server text one to this
        // number.
        return post("https://www.verify.example/verifyCode.php", "country_code", "1", "number", number,
                "code", StubServer.lastCode("+1" + number), "reg_id", "token-1").getString("hash");
    }

    /** This phone registered, as VerifyNumberService leaves the preferences after success. */
    static void registerSelf() throws Exception {
        StubServer.start();
        Preferences preferences = new Preferences(Phone.app());
        preferences.setPhoneCode(1);
        preferences.setNumber(Long.parseLong(SELF));
        preferences.setGcmId("token-1");
        preferences.setRegistrationHash(register(SELF));
        preferences.setKey("key");
        // Stored in seconds, not milliseconds.
        preferences.setRegistrationTime(System.currentTimeMillis() / 1000);
        // Takes the pushes queued for this phone during registration, so a test's get(0) sees the
        // first push that follows.
        StubServer.takePushes("+1" + SELF);
    }

    /** The push service hands a pushed data message (or a new token) to the app's service. */
    static void push(String action, Map<String, String> data) {
        Intent intent = new Intent(action).setClassName(Phone.app(), IroniconsMessagingService.class.getName());
        data.forEach(intent::putExtra);
        IroniconsMessagingService service = Robolectric.buildService(IroniconsMessagingService.class, intent)
                .create().startCommand(0, 1).get();
        // Waiting for the service to stop itself means the push was handled, so the assertions
        // after it see its effects.
        Phone.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    static void push(Map<String, String> data) {
        push("com.google.firebase.MESSAGING_EVENT", data);
    }

    /**
     * Sending: a message to a registered friend goes through sendMessage.php and its receipt
     * marks it delivered; the server answers that a stranger is not registered, so it goes by SMS.
     */
    @Test
    public void cloudMessageIsSentReceiptedOrFallsBackToSms() throws Exception {
        registerSelf();
        String friendHash = register(FRIEND);
        MessageContainer message = send(outgoing("+1" + FRIEND, "Via the server"));
        assertEquals(2, status(message));
        Map<String, String> delivered = StubServer.takePushes("+1" + FRIEND).get(0);
        assertEquals("Via the server", delivered.get("message_content"));

        post("https://www.messaging-service.example/sendReceipt.php", "hash", friendHash,
                "sender", "Friend <+1 " + FRIEND + ">;", "tr_id", delivered.get("tr_id"),
                "original_sender", " <+1 " + SELF + ">;");
        push(StubServer.takePushes("+1" + SELF).get(0));
        // The status changes after the receipt push is handled, so this polls rather than
        // asserting at once.
        Phone.waitFor(() -> status(message) == MessageStatus.DELIVERED);

        send(outgoing("+1" + STRANGER, "By SMS instead"));
        // The SMS records the number without its "+1".
        assertEquals(STRANGER + ": By SMS instead", lastSms());
    }

    /**
     * Receiving: a friend's message arrives by push, is notified and receipted through
     * sendReceipt.php; a typing push shows who types; a new push token is stored by job 4.
     */
    @Test
    public void cloudMessageIsReceivedReceiptedTypingAndTokenRefreshed() throws Exception {
        registerSelf();
        String friendHash = register(FRIEND);
        post("https://www.messaging-service.example/sendMessage.php", "hash", friendHash,
                "sender", "Friend <+1 " + FRIEND + ">;", "recipients", " <+1 " + SELF + ">;",
                "message_content", "Pushed hello", "tr_id", "T5f1", "attachments", "[]",
                "date", String.valueOf(System.currentTimeMillis()));
        Map<String, String> pushed = StubServer.takePushes("+1" + SELF).get(0);
        push(pushed);
        Phone.waitFor(() -> notified("Pushed hello") != null);
        MessageContainer received = lastMessage();
        // The receipt goes out only when job 1 runs. Before that the message is not ACKNOWLEDGED.
        Phone.runJob(1);
        assertEquals(MessageStatus.ACKNOWLEDGED, status(received));
        // The friend gets the receipt with the message's tr_id under "acknowledge".
        assertEquals("T5f1", StubServer.takePushes("+1" + FRIEND).get(0).get("acknowledge"));

        Map<String, String> typing = new HashMap<>();
        typing.put("typing", "true");
        // The typing push reuses the message's sender and recipients, so it lands on the same
        // contact list.
        typing.put("sender", pushed.get("sender"));
        typing.put("recipients", pushed.get("recipients"));
        push(typing);
        Phone.waitFor(() -> TypingTracker.getInstance().getTypers(received.getContactList()) != null);
        assertEquals(received.getSender(), TypingTracker.getInstance().getTypers(received.getContactList()).get(0));

        Map<String, String> token = new HashMap<>();
        token.put("token", "token-2");
        push("com.google.firebase.messaging.NEW_TOKEN", token);
        // The new token is stored only once job 4 runs, not by the push itself.
        Phone.runJob(4);
        assertEquals("token-2", new Preferences(Phone.app()).getGcmId());
    }

    /** A message from number received earlier, saved as an imported one is. */
    static MessageContainer received(String body, long date) {
        MessageContainer message = new MessageContainer();
        Contact sender = Contacts.getQuickContact(Phone.app(), MessagingTest.NUMBER);
        message.setSender(sender);
        message.setContactList(new ContactList(sender));
        message.setBody(body);
        message.setDate(date);
        message.setMailbox(4);
        message.setStatus(2);
        MessageHelper.save(Phone.app(), message, false);
        return message;
    }

    static List<String> found(String term) {
        List<String> bodies = new ArrayList<>();
        // As the search page asks for it.
        try (Cursor cursor = Phone.app().getContentResolver().query(ConversationContract.SEARCH_URI.buildUpon()
                .appendQueryParameter("search_param", term).build(), new String[]{"*"}, "deleted=?",
                new String[]{"0"}, "date DESC")) {
            while (cursor.moveToNext()) {
                bodies.add(cursor.getString(cursor.getColumnIndex("text")));
            }
        }
        return bodies;
    }

    /**
     * Purge: a message the user deleted is hidden from search at once and purged with the
     * ones older than the set age when the thread list leaves the screen.
     */
    @Test
    public void deletedAndOldMessagesArePurged() {
        Preferences preferences = new Preferences(Phone.app());
        preferences.setDeleteOldMessages(true);
        preferences.setDeleteMessagesNumber(1);
        preferences.setDeleteMessagesUnit(1); // a day
        // Three days old against a one-day limit, so this one is purged.
        received("Old news", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
        MessageHelper.queMessageForDelete(Phone.app(), received("Deleted news", System.currentTimeMillis()));
        received("Fresh news", System.currentTimeMillis());
        // The queued message is already missing from search, before any purge.
        assertEquals(Arrays.asList("Fresh news", "Old news"), found("news"));

        // The purge starts when the thread list pauses and runs in the background, hence the wait.
        Phone.start().pause();
        Phone.waitFor(() -> found("news").size() == 1);
        assertEquals(Arrays.asList("Fresh news"), found("news"));
    }

    /** Backup: the agent backs up the preferences file that holds the registration. */
    @Test
    public void backupAgentBacksUpTheRegistration() {
        new Preferences(Phone.app()).setRegistrationHash("a1b2c3");
        IroniconsBackupAgent agent = Robolectric.setupBackupAgent(IroniconsBackupAgent.class);
        // These are private framework field names read by reflection, so this breaks if the
        // platform renames them.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] groups = ReflectionHelpers.getField(helpers.get(IroniconsBackupAgent.FILES_BACKUP_KEY), "mPrefGroups");
        // Exactly one preferences group is backed up.
        assertEquals(1, groups.length);
        assertTrue(Phone.app().getSharedPreferences(groups[0], Context.MODE_PRIVATE).getAll().containsValue("a1b2c3"));
    }

    /** Starts job 7, which a new message scheduled, as JobScheduler would; it runs on. */
    static SpeakIntentService startSpeakJob(String text) {
        // Reading aloud is enabled, Bluetooth is on and A2DP is connected, so the new message
        // schedules job 7.
        new Preferences(Phone.app()).setNotifyBluetooth(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Phone.app().getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
        Phone.receiveSms(MessagingTest.NUMBER, text);
        JobScheduler scheduler = Phone.app().getSystemService(JobScheduler.class);
        Phone.waitFor(() -> scheduler.getPendingJob(7) != null);
        JobInfo info = scheduler.getPendingJob(7);
        // Cancelled so the scheduler cannot run it a second time. The test drives onStartJob
        // itself.
        scheduler.cancel(7);
        SpeakIntentService service = Robolectric.buildService(SpeakIntentService.class).create().get();
        // Only the job id 7 and the pending job's extras are filled in. True means the job keeps
        // working after onStartJob returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, 7, info.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        // The shadow engine never reports init on its own. Nothing is spoken until this SUCCESS
        // callback is fired by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    /** Bluetooth: with A2DP connected a new message is read aloud by job 7. */
    @Test
    public void newMessageIsReadAloudOverBluetooth() {
        // This gives the engine a voice for the language. readingAloudWithoutVoiceEnds leaves it
        // out.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        SpeakIntentService service = startSpeakJob("Parking on level two");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the end is compared, because the message body follows ". " after other spoken text.
        assertTrue(shadowOf(engine).getLastSpokenText().endsWith(". Parking on level two"));
        // The job ends only after the utterance with this id is done.
        shadowOf(engine).getUtteranceProgressListener().onDone("tts_unique_id");
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /** Rule: without a voice for the language, reading aloud is switched off and the job ends. */
    @Test
    public void readingAloudWithoutVoiceEnds() {
        SpeakIntentService service = startSpeakJob("Nobody reads this");
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertFalse(new Preferences(Phone.app()).getNotifyBluetooth());
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /** Error logging: a push with a broken attachment list is logged; its text still arrives. */
    @Test
    public void errorIsLogged() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("sender", "Friend <+1 " + FRIEND + ">");
        // The recipients field is empty.
        data.put("recipients", "");
        data.put("message_content", "Text survives");
        // This attachment list is not valid JSON.
        data.put("attachments", "[{broken");
        data.put("tr_id", "T77");
        push(data);
        Phone.waitFor(() -> notified("Text survives") != null);
        String log = new String(Files.readAllBytes(new File(Phone.app().getFilesDir(), ErrorLogger.LOG_FILE).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("org.json.JSONException"));
    }

    /**
     * Error paths: a push delivered twice is saved once; when the server no longer knows this
     * phone's registration, the message goes by SMS and registration is asked for again.
     */
    @Test
    public void cloudDuplicatesAndLostRegistration() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("sender", "Friend <+1 " + FRIEND + ">");
        data.put("recipients", "");
        data.put("message_content", "Only once");
        data.put("attachments", "[]");
        data.put("tr_id", "T3d");
        push(data);
        // The same tr_id is pushed twice, and only one row may carry it.
        push(data);
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI, null,
                "trans_id=?", new String[]{"T3d"}, null)) {
            assertEquals(1, cursor.getCount());
        }

        registerSelf();
        // The server no longer knows this hash, so it refuses the send.
        new Preferences(Phone.app()).setRegistrationHash("forgotten");
        send(outgoing("+1" + FRIEND, "Server says no"));
        assertEquals(FRIEND + ": Server says no", lastSms());
        assertEquals("com.evmelia.ironicons.registration_action",
                shadowOf(Phone.app()).getNextStartedActivity().getAction());
    }

    /** Rule: with the age setting unreadable, deleting old messages deletes none. */
    @Test
    public void purgeWithoutAgeKeepsMessages() {
        Preferences preferences = new Preferences(Phone.app());
        preferences.setDeleteOldMessages(true);
        // No message age count is set here.
        preferences.setDeleteMessagesUnit(9);
        received("Years old", System.currentTimeMillis() - 400 * DateUtils.DAY_IN_MILLIS);
        MessageHelper.queMessageForDelete(Phone.app(), received("Deleted, old", System.currentTimeMillis()));
        // Started directly, without the thread list.
        MessagePurger.getInstance().purge(Phone.app());
        // The purge has begun once the deleted one is gone, and ends when its thread does.
        Phone.waitFor(() -> {
            MessageContainer last = lastMessage();
            // last is null once nothing is left. Waiting for no thread with MessagePurger on its
            // stack keeps the assertion from running mid-purge.
            return (last == null || !last.getBody().equals("Deleted, old")) && Thread.getAllStackTraces()
                    .values().stream().noneMatch(trace -> Arrays.toString(trace).contains("MessagePurger"));
        });
        assertEquals(Arrays.asList("Years old"), found("old"));
    }
}
