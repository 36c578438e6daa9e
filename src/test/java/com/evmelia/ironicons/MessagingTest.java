/*
 * Drives the messaging app end to end under Robolectric, through its receivers, provider, send and
 * download job and notifications, with SmsManager replaced by its shadow. Incoming SMS and WAP
 * pushes arrive as broadcasts, and outgoing messages are saved and sent through MessageHelper,
 * then the job scheduled under id 1 runs. The radio's and carrier's answers come back when a test
 * fires the PendingIntents the shadow captured. The fake "isms" service that setUp registers reads
 * the per-test config bundle, and tearDown unregisters it and clears TelephonyManager's cached
 * handle so the next test starts fresh. Results are read back from the provider and the posted
 * notifications, polling with Phone.waitFor because saving and notifying finish on later looper
 * turns.
 */
package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.ISms;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The one peer every test talks to; the assertions compare this exact string with the
     * addresses handed to SmsManager and found in the composed PDU, so the app must pass it on
     * unchanged.
     */
    static final String NUMBER = "+15551234567";
    /**
     * Carrier config that the fake ISms hands back on every getCarrierConfigValuesForSubscriber
     * call; JUnit makes a new test instance per test, so a change made in one test only affects
     * later sends in that same test.
     */
    private final Bundle config = new Bundle();

    @Before
    public void setUp() {
        // Comes first: its call to Phone.app() is the first in the test, which clears singletons
        // left by earlier tests and sets up a fresh provider before anything else touches them.
        Phone.grantAll();
        // Makes checks for FEATURE_TELEPHONY see a phone rather than a device without a radio.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The carrier's settings, as SmsManager.getCarrierConfigValues reads them from the phone service.
        config.putBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, true);
        // Registers a dynamic proxy as the "isms" binder so SmsManager's carrier-config and
        // subscription lookups reach this lambda instead of a real phone service.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Registering a binder service needs a Binder back from asBinder; a fresh
                        // one is enough.
                        case "asBinder": return new Binder();
                        case "getCarrierConfigValuesForSubscriber": return config;
                        case "getPreferredSmsSubscription": return 1;
                        // Other calls get false, 0 or null by return type, because a proxy
                        // returning null for a boolean or int method throws NullPointerException
                        // in the caller.
                        default: return method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null;
                    }
                }));
    }

    @After
    public void tearDown() {
        // Removes this test's proxy from the shadow's static service map, so the next setUp
        // registers its own with its own config bundle.
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices").remove("isms");
        // Cleared so a later lookup does not reach this test's proxy and its config through the
        // cached static.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
    }

    /**
     * Orders by _id descending so the first row is the message with the highest id; returns null
     * when the provider gives no cursor or no rows, and try-with-resources closes the cursor.
     */
    static MessageContainer lastMessage() {
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI,
                null, null, null, "_id DESC")) {
            return cursor != null && cursor.moveToFirst() ? MessageLoader.load(Phone.app(), cursor) : null;
        }
    }

    /** A message to number as the compose screen makes it. */
    static MessageContainer outgoing(String number, String body) {
        MessageContainer message = new MessageContainer();
        ContactList contacts = new ContactList();
        contacts.add(Contacts.getQuickContact(Phone.app(), number));
        message.setContactList(contacts);
        message.setSender(Contacts.getSelf(Phone.app()));
        message.setBody(body);
        message.setReadStatus(1);
        message.setStatus(MessageStatus.READY);
        // The expiry counts TIMEOUT from the date the new container already carries.
        message.setExpiry(message.getDate() + MessageContainer.TIMEOUT);
        return message;
    }

    /** Saves and sends the message as the compose screen does, and runs the send job. */
    static MessageContainer send(MessageContainer message) {
        // The save comes before the send, so the send job finds the message stored; send schedules
        // job 1, and runJob waits for it to be pending, cancels it and runs it to its end, so
        // SmsManager's shadow holds the parameters once this returns.
        MessageHelper.save(Phone.app(), message, true);
        MessageHelper.send(Phone.app());
        Phone.runJob(1);
        return message;
    }

    static int status(MessageContainer message) {
        // Reads the stored status by id, so it reflects what receivers wrote after the send, not
        // the in-memory container.
        return MessageHelper.getStatus(Phone.app(), message.getId());
    }

    /** The posted notification that shows this text, or null. */
    static Notification notified(String text) {
        for (Notification notification : shadowOf(Phone.app().getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            // String.valueOf turns a missing EXTRA_TEXT into "null" instead of throwing; the first
            // matching notification wins.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    /** What the phone's MMS service reads from, or writes to, the app's content URI. */
    static FileDescriptor file(Uri uri, String mode) throws IOException {
        // The descriptor is left open: closing one under Robolectric needs java.io opened to it.
        return Phone.app().getContentResolver().openFileDescriptor(uri, mode).getFileDescriptor();
    }

    /** An SMS arrives, is saved through the provider, shows in its thread and is notified. */
    @Test
    public void receivedSmsIsSavedAndNotified() {
        Phone.receiveSms(NUMBER, "Hello there");
        // Saving finishes on a later turn, so the test polls; waitFor fails after ten seconds.
        Phone.waitFor(() -> lastMessage() != null);
        MessageContainer message = lastMessage();
        assertEquals("Hello there", message.getBody());
        // Loading by id must find the same row that the newest-first query returned.
        assertEquals(message.getId(), MessageLoader.loadWithId(Phone.app(), message.getId()).getId());
        Phone.waitFor(() -> notified("Hello there") != null);
    }

    /** A sent SMS goes to SmsManager; the radio's sent and delivered reports set its status. */
    @Test
    public void sentSmsTakesTheRadiosReports() throws Exception {
        MessageContainer message = send(outgoing(NUMBER, "On my way"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("On my way", sms.getText());
        assertEquals(NUMBER, sms.getDestinationAddress());
        // Before any radio report the send job leaves status 4; the sent report then gives 2, and
        // the delivery report 11.
        assertEquals(4, status(message));
        sms.getSentIntent().send(Activity.RESULT_OK);
        Phone.waitFor(() -> status(message) == 2);
        sms.getDeliveryIntent().send(Activity.RESULT_OK);
        Phone.waitFor(() -> status(message) == 11);
    }

    /** An MMS is composed by the provider for SmsManager; the carrier's answer sets its status. */
    @Test
    public void sentMmsIsComposedForTheCarrier() throws Exception {
        MessageContainer message = outgoing(NUMBER, "Bring the map");
        // The subject is the only difference from the SMS test above, and with it the message goes
        // out through sendMultimediaMessage.
        message.setSubject("Trip");
        send(message);
        ShadowSmsManager.SendMultimediaMessageParams mms =
                shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams();
        byte[] pdu;
        // Reads the PDU from the content URI the app gave SmsManager, as the phone's MMS service
        // would.
        try (InputStream in = new FileInputStream(file(mms.getContentUri(), "r"))) {
            pdu = in.readAllBytes();
        }
        // The cast fails with ClassCastException if the app composed anything other than a send
        // request.
        SendReq request = (SendReq) new PduParser(pdu, true).parse();
        assertEquals("Trip", request.getSubject().getString());
        assertEquals(NUMBER, request.getTo()[0].getString());
        // Checked for null first so a missing text part fails here instead of as a
        // NullPointerException in the next assertion.
        assertNotNull(request.getBody().getPartByContentLocation("text_0.txt"));
        assertEquals("Bring the map", new String(request.getBody().getPartByContentLocation("text_0.txt").getData(),
                StandardCharsets.UTF_8));
        assertEquals(4, status(message));
        mms.getSentIntent().send(Activity.RESULT_OK);
        Phone.waitFor(() -> status(message) == 2);
    }

    /** An m-notification-ind as the carrier pushes it, encoded by hand (OMA MMS encapsulation). */
    static byte[] notificationInd(String transactionId, String from, String location) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] address = (from + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
        pdu.write(0x8C); pdu.write(0x82);                                 // type: notification-ind
        pdu.write(0x98); pdu.writeBytes((transactionId + "\0").getBytes(StandardCharsets.US_ASCII));
        pdu.write(0x8D); pdu.write(0x92);                                 // version 1.2
        if (from != null) {
            // The length byte counts the 0x80 byte plus the address; for NUMBER,
            // "+15551234567/TYPE=PLMN\0" is 12 + 10 + 1 = 23 bytes, so 24 is written.
            pdu.write(0x89); pdu.write(address.length + 1); pdu.write(0x80); pdu.writeBytes(address);
        }
        pdu.write(0x8A); pdu.write(0x80);                                 // class: personal
        pdu.write(0x8E); pdu.write(1); pdu.write(100);                    // size: 100 bytes
        pdu.writeBytes(new byte[]{(byte) 0x88, 5, (byte) 0x81, 3, 1, 0x51, (byte) 0x80}); // expiry: a day
        // The location goes last, NUL-terminated; it is the URL the download request must carry.
        pdu.write(0x83); pdu.writeBytes((location + "\0").getBytes(StandardCharsets.US_ASCII));
        return pdu.toByteArray();
    }

    /**
     * A WAP push becomes a placeholder, is downloaded, and the RetrieveConf is saved and
     * notified, with its picture, in place of the placeholder.
     */
    @Test
    public void pushedMmsIsDownloadedSavedAndNotified() throws Exception {
        // An explicit broadcast to MmsReceiver, with the MMS mime type and the PDU in "data", as
        // the system delivers a WAP push to the default SMS app.
        Phone.app().sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setClassName(Phone.app(), MmsReceiver.class.getName())
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", notificationInd("T1a2b", NUMBER, "http://mmsc.example/m/1")));
        Phone.waitFor(() -> lastMessage() != null);
        MessageContainer placeholder = lastMessage();
        // Before the download, the placeholder is stored with mailbox 7.
        assertEquals(7, placeholder.getMailbox());
        // Runs the download job, which hands the location URL to
        // SmsManager.downloadMultimediaMessage.
        Phone.runJob(1);
        ShadowSmsManager.DownloadMultimediaMessageParams download =
                shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams();
        assertEquals("http://mmsc.example/m/1", download.getLocationUrl());

        RetrieveConf conf = new RetrieveConf();
        // Carries the same transaction id as the push, as the carrier's answer to it would.
        conf.setTransactionId("T1a2b".getBytes());
        conf.setFrom(new EncodedStringValue(NUMBER));
        // The PDU date is in seconds, so milliseconds are divided by 1000.
        conf.setDate(System.currentTimeMillis() / 1000);
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(106);
        text.setContentLocation("text_0.txt".getBytes());
        text.setData("Look at this".getBytes(StandardCharsets.UTF_8));
        PduPart picture = new PduPart();
        picture.setContentType("image/png".getBytes());
        picture.setContentLocation("image_1.png".getBytes());
        picture.setData(AttachmentsTest.png(40, 30, Color.BLUE));
        PduBody body = new PduBody();
        body.addPart(text);
        body.addPart(picture);
        conf.setBody(body);
        // The answer must be written to the download URI before the downloaded intent fires, since
        // that intent is when the app reads it.
        try (OutputStream out = new FileOutputStream(file(download.getContentUri(), "w"))) {
            out.write(new PduComposer(Phone.app(), conf).make());
        }
        download.getDownloadedIntent().send(Activity.RESULT_OK);
        // Done once the placeholder's row is gone and some notification is posted.
        Phone.waitFor(() -> MessageLoader.loadWithId(Phone.app(), placeholder.getId()) == null
                && !shadowOf(Phone.app().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Thread.sleep(500); // an emptied thread's clean-up, had one started, is over by now
        MessageContainer saved = lastMessage(); // the picture, split from the text, after it
        assertEquals("image/png", saved.getAttachments().getAttachment(0).getMimeType());
        // The saved message is stored with mailbox 3, not the placeholder's 7.
        assertEquals(3, saved.getMailbox());
        // The text is expected one id below the picture, so the two parts must be saved one after
        // the other with consecutive ids.
        assertEquals("Look at this", MessageLoader.loadWithId(Phone.app(), saved.getId() - 1).getBody());
    }

    /** Runs the service that the last fired intent started, as the system would. */
    static Service runStartedService() throws ClassNotFoundException {
        // getNextStartedService consumes the intent, so each call handles the next started
        // service.
        Intent intent = shadowOf(Phone.app()).getNextStartedService();
        assertNotNull("a service started", intent);
        // Creates the service with that intent and delivers one start with flags 0 and start id 1;
        // asSubclass throws if the named class is not a Service.
        return Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class), intent).create().startCommand(0, 1).get();
    }

    /** The SMS the last send job handed to SmsManager. */
    static String lastSms() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The "address: text" form is what the reply assertions compare against.
        return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
    }

    /** The notification's read aloud, mark read, reply, voice reply and open actions. */
    @Test
    public void notificationActionsWork() throws Exception {
        Phone.receiveSms(NUMBER, "Are you free?");
        Phone.waitFor(() -> lastMessage() != null);
        // The earlier message's id is kept to check that mark-read covers the whole thread, not
        // just the newest message.
        long earlier = lastMessage().getId();
        Phone.receiveSms(NUMBER, "Lunch at one?");
        Phone.waitFor(() -> notified("Lunch at one?") != null);
        Notification notification = notified("Lunch at one?");
        long id = lastMessage().getId();
        Map<String, Notification.Action> actions = new HashMap<>();
        for (Notification.Action action : notification.actions) {
            // Actions are keyed by title, so each title must be unique and equal to the string
            // resource looked up below.
            actions.put(action.title.toString(), action);
        }

        // Read aloud: TtsService hands the text to the engine and stops once it is spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        actions.get(Phone.app().getString(R.string.read)).actionIntent.send();
        Service tts = runStartedService();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not call back by itself, so the test reports a successful init to
        // the service's listener.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Lunch at one?", shadowOf(engine).getLastSpokenText());
        // Finishing the utterance with the id the service spoke under should make the service stop
        // itself.
        shadowOf(engine).getUtteranceProgressListener().onDone("ironicons_tts");
        assertTrue(shadowOf(tts).isStoppedBySelf());

        // Mark read (the invisible action, also the swipe-away intent), for the whole thread.
        NotificationCompat.getInvisibleActions(notification).get(0).getActionIntent().send();
        // The mark-read intent starts a service that must be run by hand.
        runStartedService();
        Phone.waitFor(() -> MessageLoader.loadWithId(Phone.app(), id).getReadStatus() == 1
                && MessageLoader.loadWithId(Phone.app(), earlier).getReadStatus() == 1);
        // Once the thread is read, the notification must be withdrawn.
        Phone.waitFor(() -> notified("Lunch at one?") == null);

        // Reply typed into the notification: saved and sent.
        Notification.Action reply = actions.get(Phone.app().getString(R.string.reply));
        Intent typed = new Intent();
        Bundle text = new Bundle();
        // The typed text goes under the result key of the action's own RemoteInput.
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Sure");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Sent with the typed intent as fill-in, so the receiving service finds the RemoteInput
        // results.
        reply.actionIntent.send(Phone.app(), 0, typed);
        runStartedService();
        Phone.waitFor(() -> "Sure".equals(lastMessage().getBody()));
        // The reply is saved and schedules the send job, which only reaches SmsManager when run.
        Phone.runJob(1);
        assertEquals(NUMBER + ": Sure", lastSms());

        // Voice reply: the recognizer's answer is sent the same way.
        actions.get(Phone.app().getString(R.string.voice_reply)).actionIntent.send();
        Intent voice = shadowOf(Phone.app()).getNextStartedActivity();
        // The voice-reply action starts VoiceReplyActivity, which must ask the recognizer for a
        // result.
        Activity activity = Robolectric.buildActivity(VoiceReplyActivity.class, voice).setup().get();
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // Feeding the recognizer's result back makes the activity start the service that sends the
        // reply.
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Running late"))));
        runStartedService();
        Phone.waitFor(() -> "Running late".equals(lastMessage().getBody()));
        Phone.runJob(1);
        assertEquals(NUMBER + ": Running late", lastSms());

        // Open: the conversation shows.
        notification.contentIntent.send();
        // The content intent starts MainActivity, built here from the intent it fired.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(Phone.app()).getNextStartedActivity()).setup().get();
        Phone.waitFor(() -> main.getVisibleFragment() instanceof FragmentComposeMessage);
    }

    /**
     * Send failures as the radio and carrier report them: a failed SMS send is final, a failed
     * delivery report leaves a sent SMS sent, a failed MMS send is retried later, and an MMS is
     * failed (611) while the carrier has MMS off.
     */
    @Test
    public void radioAndCarrierFailures() throws Exception {
        MessageContainer failed = send(outgoing(NUMBER, "Will fail"));
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // A failed SMS send ends at status 603.
        Phone.waitFor(() -> status(failed) == 603);

        MessageContainer sent = send(outgoing(NUMBER, "Sent, report lost"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        sms.getSentIntent().send(Activity.RESULT_OK);
        Phone.waitFor(() -> status(sent) == 2);
        sms.getDeliveryIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // The condition holds at once, so this only idles the main looper once, letting the
        // delivery report's receiver run before the status is checked.
        Phone.waitFor(() -> true);
        assertEquals(2, status(sent));

        MessageContainer mms = outgoing(NUMBER, "MMS, network trouble");
        mms.setSubject("Retry");
        send(mms);
        shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getSentIntent()
                .send(SmsManager.MMS_ERROR_IO_ERROR);
        // An I/O error on an MMS send gives status 602 and schedules another attempt.
        Phone.waitFor(() -> status(mms) == 602);
        // Cleared so the non-null check below proves the retry made a new send.
        shadowOf(SmsManager.getDefault()).clearLastSentMultimediaMessageParams();
        Phone.runJob(1);
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());

        // The proxy returns this same bundle on each call, so the next send sees MMS turned off.
        config.putBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, false);
        MessageContainer off = outgoing(NUMBER, "MMS off");
        off.setSubject("Off");
        send(off);
        // 611 is set during the send itself, with no carrier answer fired.
        assertEquals(611, status(off));
    }

    /** Error paths: a notification without a sender still arrives; a failed download is retried. */
    @Test
    public void mmsFromHiddenSenderAndFailedDownload() throws Exception {
        Phone.app().sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setClassName(Phone.app(), MmsReceiver.class.getName())
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", notificationInd("T9c", null, "http://mmsc.example/m/9")));
        Phone.waitFor(() -> lastMessage() != null);
        MessageContainer placeholder = lastMessage();
        Phone.runJob(1);
        ShadowSmsManager.DownloadMultimediaMessageParams download =
                shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams();
        // An HTTP failure on the download gives the placeholder status 602.
        download.getDownloadedIntent().send(SmsManager.MMS_ERROR_HTTP_FAILURE);
        Phone.waitFor(() -> status(placeholder) == 602);
        // Cleared so the assertion below sees the retried download, not the failed one.
        shadowOf(SmsManager.getDefault()).clearLastDownloadedMultimediaMessageParams();
        Phone.runJob(1);
        assertEquals("http://mmsc.example/m/9",
                shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams().getLocationUrl());
    }
}
