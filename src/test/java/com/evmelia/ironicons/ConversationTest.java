/*
 * Drives the app's main activity under Robolectric to check its conversation screens end to end.
 * Each test first saves or receives messages into the app's provider, then starts the activity,
 * taps rows, swipe-option buttons and the compose bar, and checks views, provider columns, the
 * clipboard, text-to-speech and what reached the shadowed SmsManager. Helpers share the activity
 * field and find views through whichever fragment is visible at the time. A send only schedules
 * job 1, which the test must run itself. MMS tests install a fake ISms binder, and tearDown
 * removes it and clears TelephonyManager's cached sISms.
 */
package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.telephony.ISms;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Conversations: the thread list, a conversation, compose and send, smart replies, search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {
    /**
     * Set by each test after it seeds its messages, and read by every view helper, so a helper
     * called before start would hit a null activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.grantAll();
        // Reports telephony as present on the shadowed package manager before any test starts the
        // activity.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @After
    public void tearDown() {
        // Drops the "isms" binder that carrierAllowsMms may have registered in the static service
        // map, and resets the cached sISms so a later lookup cannot reuse the proxy.
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices").remove("isms");
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
    }

    /** Lets delayed work (animations, the 500 ms mark-read notice, snap-back) run, then waits. */
    private static void settle(BooleanSupplier condition) {
        // Advances the main looper's clock by one second and runs the posted work due in that
        // window, so settle(() -> true) simply lets one second of delayed work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.waitFor(condition);
    }

    private RecyclerView list() {
        // The search page's results use the same view id, so list() also returns search results
        // while FragmentSearch is visible.
        return activity.getVisibleFragment().getView().findViewById(R.id.thread_listview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the conversation from its row in the thread list. */
    private RecyclerView openThread() {
        Phone.waitFor(() -> list().getChildCount() > 0);
        // Only the first row is tapped, so a test with several threads opens whichever thread the
        // list shows on top.
        Phone.tap(list().getChildAt(0));
        settle(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        return openedThread();
    }

    private RecyclerView openedThread() {
        return activity.getVisibleFragment().getView().findViewById(R.id.compose_listview);
    }

    /** The message's row in the conversation, scrolled into view. */
    private static SlideLayoutSingleThread bubble(RecyclerView messages, long messageId) {
        // Matches the message id against the adapter's stable item ids. The row is scrolled to
        // first because an off-screen position has no bound holder, and the helper throws if no
        // item matches.
        Phone.waitFor(() -> messages.getAdapter().getItemCount() > 0);
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            if (messages.getAdapter().getItemId(i) == messageId) {
                int position = i;
                messages.scrollToPosition(position);
                Phone.waitFor(() -> messages.findViewHolderForAdapterPosition(position) != null);
                return (SlideLayoutSingleThread) messages.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("no row for message " + messageId);
    }

    /**
     * Returns the text of the last visible BodyTextView inside the bubble, or an empty string when
     * none is visible; getText keeps its spans, so callers can cast the result to Spanned.
     */
    private static CharSequence body(SlideLayoutSingleThread row) {
        ViewGroup bubble = row.findViewById(R.id.bubble_layout);
        CharSequence text = "";
        for (int i = 0; i < bubble.getChildCount(); i++) {
            if (bubble.getChildAt(i) instanceof BodyTextView && bubble.getChildAt(i).getVisibility() == View.VISIBLE) {
                text = ((BodyTextView) bubble.getChildAt(i)).getText();
            }
        }
        return text;
    }

    private static View attachment(SlideLayoutSingleThread row) {
        // The first attachment view in the bubble, or null when the container has no children.
        return ((ViewGroup) row.findViewById(R.id.bubble_attachments)).getChildAt(0);
    }

    /** A message of this thread as the app files it: from the contact, or from the user for an outbox. */
    private static MessageContainer message(String number, int mailbox, int status, String body) {
        MessageContainer message = new MessageContainer();
        message.setContactList(new ContactList(Contacts.getQuickContact(Phone.app(), number)));
        // An outbox mailbox makes the user the sender; any other mailbox makes the thread's first
        // contact the sender.
        message.setSender(MessageContainer.Mailbox.isOutbox(mailbox) ? Contacts.getSelf(Phone.app())
                : message.getContactList().get(0));
        message.setMailbox(mailbox);
        message.setStatus(status);
        message.setBody(body);
        return message;
    }

    private static long save(MessageContainer message) {
        assertTrue(MessageHelper.save(Phone.app(), message, true));
        // The id is read only after the save, because tests match it against adapter item ids and
        // provider rows.
        return message.getId();
    }

    /** An SMS from the radio at the given time, saved as the app saves what it receives. */
    private static long received(String from, String body, long date) {
        MessageContainer message = message(from, 4, MessageStatus.SUCCESS, body);
        // Explicit dates fix the order, e.g. 1000 and 2000 make the second message the newer one
        // the list row shows.
        message.setDate(date);
        return save(message);
    }

    private static MessageContainer lastMessage() {
        // Sorting by _id descending puts the most recently inserted message first; an empty table
        // gives null, which tests poll on while a message arrives.
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI,
                null, null, null, "_id DESC")) {
            return cursor.moveToFirst() ? MessageLoader.load(Phone.app(), cursor) : null;
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 ARGB bitmap compressed as PNG, whose quality argument has no effect, gives a
        // small valid image body.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The carrier allows MMS: its settings as SmsManager.getCarrierConfigValues reads them. */
    private static void carrierAllowsMms() {
        Bundle config = new Bundle();
        config.putBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, true);
        // The proxy answers asBinder with a new Binder and the carrier-config call with the bundle
        // that enables MMS; any other method returns false, 0 or null depending on its return
        // type.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder()
                                : method.getName().equals("getCarrierConfigValuesForSubscriber") ? config
                                : method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null));
        // Clears the cached ISms so the next SmsManager call looks the service up again and finds
        // this proxy.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
    }

    /** The PDU the app handed to SmsManager for the last MMS. */
    private static SendReq lastMms() throws Exception {
        // Reads the content URI the app gave the shadowed SmsManager for its last MMS, opens that
        // file through the content resolver and parses the bytes; the cast throws if the PDU is
        // not a send request.
        Uri uri = shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getContentUri();
        try (InputStream in = new FileInputStream(Phone.app().getContentResolver()
                .openFileDescriptor(uri, "r").getFileDescriptor())) {
            return (SendReq) new PduParser(in.readAllBytes(), true).parse();
        }
    }

    private static String partTypes(SendReq mms) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < mms.getBody().getPartsNum(); i++) {
            // Builds a space-separated list such as "text/plain image/png ", so callers check a
            // part type with a substring test.
            types.append(new String(mms.getBody().getPart(i).getContentType())).append(' ');
        }
        return types.toString();
    }

    private View find(int id) {
        return activity.getVisibleFragment().getView().findViewById(id);
    }

    /** Types the text into the compose bar and taps send; the send job then runs. */
    private void send(String text) {
        ((EditText) find(R.id.compose_text)).setText(text);
        // Clicking send only schedules job 1; nothing reaches SmsManager until the test waits for
        // that job and runs it.
        find(R.id.compose_send_button).performClick();
        JobScheduler scheduler = Phone.app().getSystemService(JobScheduler.class);
        Phone.waitFor(() -> scheduler.getPendingJob(1) != null);
        Phone.runJob(1);
    }

    private static int conversationInt(String column) {
        try (Cursor cursor = Phone.app().getContentResolver().query(ConversationContract.CONTENT_URI,
                null, null, null, null)) {
            // Returns the column from the first conversation row, or -1 when no conversation row
            // exists, which is how the delete-for-good check sees the thread gone.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(column)) : -1;
        }
    }

    /** The list shows a received conversation; mark read, delete with undo, delete for good. */
    @Test
    public void threadListRowAndSwipeActions() {
        // Two messages at 1000 and 2000 in one thread give one row, showing the newer body and an
        // unread count of 2.
        received("+15551234567", "See you at noon", 1000);
        received("+15551234567", "Bring the map", 2000);
        activity = Phone.start().get();
        Phone.waitFor(() -> list().getChildCount() == 1);
        SlideLayoutAllThreads row = (SlideLayoutAllThreads) list().getChildAt(0);
        assertTrue(text(row, R.id.threaded_contact_names).contains("555"));
        assertEquals("Bring the map", text(row, R.id.threaded_body));
        assertFalse(text(row, R.id.threaded_date).isEmpty());
        assertEquals("2", text(row, R.id.threads_unread_count));

        row.showOptions();
        row.findViewById(R.id.threads_mark_read).performClick();
        // The provider is checked at once, before settle lets the delayed notice and the row's
        // animation run.
        assertEquals(0, conversationInt("read"));
        settle(() -> row.findViewById(R.id.threads_unread_count).getVisibility() == View.GONE);
        // The messages themselves are read: the next one alone counts.
        Phone.receiveSms("+15551234567", "Running late");
        // The first row is looked up again after the new SMS arrives, and its count must be 1,
        // counting only the new message.
        settle(() -> "1".equals(text(list().getChildAt(0), R.id.threads_unread_count)));

        row.showOptions();
        row.findViewById(R.id.threads_delete).performClick();
        // Delete sets deleted to 1 and the undo icon sets it back to 0, both before any delayed
        // work runs.
        assertEquals(1, conversationInt("deleted"));
        row.findViewById(R.id.compose_undelete_icon).performClick();
        assertEquals(0, conversationInt("deleted"));
        // Lets the row snap back before its options are opened again.
        settle(() -> true);

        row.showOptions();
        row.findViewById(R.id.threads_delete).performClick();
        // Dismissing the options after a delete, with no undo, removes the conversation row, so
        // conversationInt("_id") becomes -1.
        row.findViewById(R.id.options_dismiss).performClick();
        Phone.waitFor(() -> conversationInt("_id") == -1);
    }

    /** A conversation's bubbles (text with ironicons, link, picture, vCard, MMS notice) and row actions. */
    @Test
    public void conversationBubblesAndRowActions() throws Exception {
        String from = "+15551234567";
        // A surrogate pair forming one emoji, which the bubble is expected to render with exactly
        // one IroniconSpan.
        Phone.receiveSms(from, "Hi \uD83D\uDE00 there");
        Phone.waitFor(() -> lastMessage() != null);
        long text = lastMessage().getId();
        Phone.receiveSms(from, "https://example.com/page");
        // Waits until the newest id differs from the first message's, so the link message is
        // stored before its id is taken.
        Phone.waitFor(() -> lastMessage().getId() != text);
        long link = lastMessage().getId();
        Phone.receiveMms(from, null, "image/png", png());
        long image = lastMessage().getId();
        Phone.receiveMms(from, null, "text/x-vcard", "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL:+15557654321\nEND:VCARD\n".getBytes());
        long vcard = lastMessage().getId();
        MessageContainer notice = message(from, 7, MessageStatus.READY, "");
        notice.setSize(2048);
        notice.setContentLocation("http://mmsc.example/m1");
        // The notice expires one day (86400000 ms) after now and carries a size and a content
        // location, and the conversation shows it as an SlideLayoutMmsView row.
        notice.setExpiry(System.currentTimeMillis() + 86400000L);
        save(notice);
        // A failed outgoing message gives the resend button something to act on: the resend sets
        // its status back to READY and schedules job 1.
        long failed = save(message(from, 6, MessageStatus.ERROR_PERMANENT, "Did it arrive?"));

        activity = Phone.start().get();
        RecyclerView messages = openThread();
        SlideLayoutSingleThread row = bubble(messages, text);
        assertEquals("Hi \uD83D\uDE00 there", body(row).toString());
        assertEquals(1, ((Spanned) body(row)).getSpans(0, body(row).length(), IroniconSpan.class).length);
        assertTrue(attachment(bubble(messages, link)) instanceof BubbleLinkDownload);
        assertTrue(attachment(bubble(messages, image)) instanceof BubbleImage);
        assertTrue(attachment(bubble(messages, vcard)) instanceof BubbleVCard);
        assertTrue(bubble(messages, notice.getId()) instanceof SlideLayoutMmsView);

        row = bubble(messages, text);
        row.showOptions();
        row.findViewById(R.id.compose_copy).performClick();
        ClipboardManager clipboard = Phone.app().getSystemService(ClipboardManager.class);
        assertEquals("Hi \uD83D\uDE00 there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Each settle between actions lets the open row close before its options are shown again.
        settle(() -> true);
        // The default locale is made available and the shadow engine's init listener is called by
        // hand with SUCCESS; only then is the spoken text checked.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        row.showOptions();
        row.findViewById(R.id.ic_icon_speak).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hi \uD83D\uDE00 there", engine.getLastSpokenText());
        settle(() -> true);
        row.showOptions();
        row.findViewById(R.id.compose_recycle_icon).performClick();
        assertTrue(MessageLoader.loadWithId(Phone.app(), text).isDeleted());
        row.findViewById(R.id.compose_undelete_icon).performClick();
        assertFalse(MessageLoader.loadWithId(Phone.app(), text).isDeleted());
        settle(() -> true);

        row = bubble(messages, failed);
        row.showOptions();
        row.findViewById(R.id.compose_resend).performClick();
        assertEquals(MessageStatus.READY, MessageLoader.loadWithId(Phone.app(), failed).getStatus());
        assertNotNull(Phone.app().getSystemService(JobScheduler.class).getPendingJob(1));
        settle(() -> true);

        row = bubble(messages, text);
        row.showOptions();
        row.findViewById(R.id.compose_forward_icon).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentChooseContacts);
    }

    /**
     * A reply to a group goes as one MMS to all; a picture forwarded to a typed number goes as
     * MMS with the picture; text left unsent is the thread's draft, and sent later goes as SMS.
     */
    @Test
    public void composeSendAndDraft() throws Exception {
        // The carrier config must enable MMS before the group reply and the forwarded picture are
        // sent.
        carrierAllowsMms();
        // An MMS from one number that also names a second number, with a text part and a picture,
        // starts a thread with two other people, so the reply's PDU must list two recipients.
        Phone.receiveMms("+15551234567", "+15557654321", "text/plain", "Who is in?".getBytes(), "image/png", png());
        long picture = lastMessage().getId();
        activity = Phone.start().get();
        openThread();
        send("Count me in");
        SendReq mms = lastMms();
        assertEquals(2, mms.getTo().length);
        // The reply's text is expected in the part whose content location is text_0.txt.
        assertEquals("Count me in", new String(mms.getBody().getPartByContentLocation("text_0.txt").getData()));

        SlideLayoutSingleThread row = bubble(openedThread(), picture);
        row.showOptions();
        row.findViewById(R.id.compose_forward_icon).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentChooseContacts);
        ((EditText) find(R.id.choose_contacts_edittext)).setText("+15550001111");
        find(R.id.choose_contacts_done).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        // Forwarding to the typed number opens its compose page with the picture queued as its one
        // attachment.
        assertEquals(1, ((AttachmentUploadLayout) find(R.id.compose_attachments)).getSize());
        send("Look");
        mms = lastMms();
        assertTrue(mms.getTo()[0].getString().endsWith("5550001111"));
        assertTrue(partTypes(mms).contains("image/png"));

        ((EditText) find(R.id.compose_text)).setText("Half written");
        activity.onBackPressed();
        settle(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        activity.onBackPressed(); // back through the group conversation the picture came from
        // After the second back press the list shows two threads, and the top row shows the unsent
        // text with the "Draft: " prefix.
        settle(() -> list() != null && list().getChildCount() == 2
                && text(list().getChildAt(0), R.id.threaded_body).equals("Draft: Half written"));
        Phone.tap(list().getChildAt(0));
        settle(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        // Reopening that thread puts the draft back into the compose bar.
        assertEquals("Half written", ((EditText) find(R.id.compose_text)).getText().toString());
        send("Half written, now done");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(sms.getDestinationAddress().endsWith("5550001111"));
        assertEquals("Half written, now done", sms.getText());
    }

    /** The adapter asks the smart-reply stand-in, which (as ML Kit with nothing to offer) answers no reply. */
    @Test
    public void smartRepliesShowWhatTheStandInAnswers() {
        received("+15551234567", "Are you coming tonight?", 1000);
        activity = Phone.start().get();
        openThread();
        View holder = find(R.id.compose_suggestion_holder);
        settle(() -> true);
        // After a second of delayed work the suggestion holder has no children and is hidden.
        assertEquals(0, ((ViewGroup) holder).getChildCount());
        assertEquals(View.GONE, holder.getVisibility());
        // After the user's own reply the adapter looks again and folds the suggestion row away.
        send("Yes");
        // After the reply the holder's height is folded to 0, and it still has no suggestions.
        settle(() -> holder.getLayoutParams().height == 0);
        assertEquals(0, ((ViewGroup) holder).getChildCount());
    }

    /** A search from the action bar finds the message; its row opens the thread there, flashed. */
    @Test
    public void searchFindsMessageAndOpensItFlashed() {
        long found = received("+15551234567", "The gate code is 4471", 1000);
        // Fourteen more messages at one-minute steps (60000 ms) follow the matching one, which is
        // the oldest of 15.
        for (int i = 1; i < 15; i++) {
            received("+15551234567", "Message " + i, 1000 + i * 60000L);
        }
        activity = Phone.start().get();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("gate code", true);
        settle(() -> activity.getVisibleFragment() instanceof FragmentSearch && list().getChildCount() == 1);
        SlideLayoutSearch result = (SlideLayoutSearch) list().getChildAt(0);
        assertEquals(found, result.getMessageId());
        Spanned body = (Spanned) ((TextView) result.findViewById(R.id.threaded_body)).getText();
        // The matched term is highlighted with exactly one background-colour span in the result's
        // body.
        assertEquals(1, body.getSpans(0, body.length(), BackgroundColorSpan.class).length);

        ShadowChoreographer.setPaused(true); // frames only as time passes, so the 5 s flash can be seen
        Phone.tap(result);
        settle(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        RecyclerView messages = openedThread();
        // Waits for all 15 messages and then for the holder at position 14, where the test expects
        // the opened message.
        Phone.waitFor(() -> messages.getAdapter().getItemCount() == 15);
        settle(() -> messages.findViewHolderForAdapterPosition(14) != null);
        SlideLayoutSingleThread row = (SlideLayoutSingleThread) messages.findViewHolderForAdapterPosition(14).itemView;
        assertEquals(found, row.getMessageId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second of frames must leave the row's flash counter above zero.
        assertTrue(ReflectionHelpers.<Integer>getField(row, "mFlash") > 0); // a second into its 5 s pulse
    }

    /**
     * Search rules: searched from a conversation, only its thread is searched; a message deleted
     * (its undo still offered) isn't found, the "no results" panel
     * follows the results, and the page keeps its term when recreated.
     */
    @Test
    public void searchSkipsDeletedMessagesAndKeepsItsTerm() {
        long kept = received("+15551234567", "The parcel is here", 1000);
        long deleted = received("+15551234567", "Where is the parcel?", 2000);
        // The other thread's message also contains "parcel", so finding only one result shows the
        // search stayed in the open thread.
        received("+15559876543", "Another parcel", 500); // another thread: not searched from this one
        ActivityController<MainActivity> controller = Phone.start();
        activity = controller.get();
        SlideLayoutSingleThread row = bubble(openThread(), deleted);
        row.showOptions();
        // The options are not dismissed after the delete, so the undo is still offered when the
        // search runs.
        row.findViewById(R.id.compose_recycle_icon).performClick();
        activity.search("parcel");
        settle(() -> activity.getVisibleFragment() instanceof FragmentSearch && list().getAdapter().getItemCount() == 1);
        assertEquals(kept, ((SlideLayoutSearch) list().getChildAt(0)).getMessageId());
        // With one result the "no results" panel stays hidden.
        assertEquals(View.GONE, find(R.id.no_search_results_layout).getVisibility());
        // Recreating the activity must bring the search page back with its term and its single
        // result.
        activity = controller.recreate().get();
        settle(() -> list() != null && list().getAdapter().getItemCount() == 1);
        assertEquals("parcel", ((FragmentSearch) activity.getVisibleFragment()).getSearchTerm());
    }

    /** Drafts: a changed draft replaces the old one in the list, and an emptied bar removes it. */
    @Test
    public void draftIsReplacedAndRemovedWithTheText() {
        received("+15551234567", "Hello", 1000);
        activity = Phone.start().get();
        // Each pass opens the thread, types text and goes back: "First" and then "Second" show as
        // "Draft: First" and "Draft: Second", and the empty string brings back the last message,
        // "Hello".
        for (String draft : new String[]{"First", "Second", ""}) {
            openThread();
            ((EditText) find(R.id.compose_text)).setText(draft);
            activity.onBackPressed();
            String shown = draft.isEmpty() ? "Hello" : "Draft: " + draft;
            settle(() -> list() != null && list().getChildCount() == 1
                    && text(list().getChildAt(0), R.id.threaded_body).equals(shown));
        }
    }
}
