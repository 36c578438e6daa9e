package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evmelia.ironicons.server.StubServer;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Ironicons: the keyboard, ironicons in messages, the store, packs and custom ironicons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub server's TLS runs in this JVM and can't use Conscrypt
public class IroniconsTest {
    /**
     * The sender of every received message, so all of them land in one conversation.
     */
    private static final String FROM = "+15551234567";
    /**
     * Served by the stub server started before each test.
     */
    private static final String STORE = "https://store.example/store/";
    private MainActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        Phone.grantAll();
        // The package manager reports telephony for every test.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private View find(int id) {
        // Only the visible fragment's views, so ids repeated in hidden fragments are not found.
        return activity.getVisibleFragment().getView().findViewById(id);
    }

    private static void settle() {
        // One second on the main looper: posted tasks and animations due by then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the first row of the thread list, as a finger does, and waits for the conversation. */
    private void openThread() {
        RecyclerView list = (RecyclerView) find(R.id.thread_listview);
        Phone.waitFor(() -> list.getChildCount() > 0);
        Phone.tap(list.getChildAt(0));
        settle();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
    }

    /** Opens the ironicons keyboard with the compose bar's button. */
    private IroniconsKeyboard openKeyboard() {
        find(R.id.keyboard_ironicon_button).performClick();
        settle();
        // The keyboard is the placeholder's first child once it opens.
        return (IroniconsKeyboard) ((ViewGroup) find(R.id.compose_keyboard_placeholder)).getChildAt(0);
    }

    /** The keyboard's page at this position, after tapping its tab. */
    @SuppressWarnings("unchecked")
    private static <T extends ViewGroup> T page(IroniconsKeyboard keyboard, int tab) {
        ((ViewGroup) keyboard.findViewById(R.id.compose_ironicons_tabs)).getChildAt(tab).performClick();
        settle();
        ViewPager pager = keyboard.findViewById(R.id.compose_ironicons_viewpager);
        // The page already built at the pager's current position, after the tab's click.
        T page = (T) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        Phone.waitFor(() -> page.getChildCount() > 0);
        return page;
    }

    /** The dialog that shows now. */
    private static Dialog dialog() {
        // Waits until the latest dialog shows; an older dialog that is shown counts only while no
        // newer one exists.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The ironicon categories installed, by name, with how many ironicons each holds. */
    private static String categories() {
        // "name:count" pairs in _id order, separated by spaces, e.g. "My Ironicons:0 Squares:4";
        // only ironicons with status 0 count, and no categories give "".
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = Phone.app().getContentResolver().query(IroniconContract.Category.CONTENT_URI,
                null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                try (Cursor icons = Phone.app().getContentResolver().query(IroniconContract.CONTENT_URI, null,
                        "category=? AND status=0", new String[]{cursor.getString(cursor.getColumnIndex("_id"))}, null)) {
                    names.append(cursor.getString(cursor.getColumnIndex("category"))).append(':').append(icons.getCount()).append(' ');
                }
            }
        }
        return names.toString().trim();
    }

    /** Installs a pack of the server's store as a received .iron would be. */
    private static void installPack(String path) throws Exception {
        // One cache file, overwritten by each call.
        File file = new File(Phone.app().getCacheDir(), "pack.iron");
        try (InputStream in = new URL(STORE + path).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        IroniconFileParser.unpackZip(Phone.app(), file, null);
    }

    private static <T> T[] spans(CharSequence text, Class<T> type) {
        return ((Spanned) text).getSpans(0, text.length(), type);
    }

    /** The colour at the middle of the picture an ironicon span draws. */
    private static int middle(IroniconSpan span) {
        Bitmap bitmap = ((BitmapDrawable) span.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * The keyboard inserts an emoji in a skin tone, a custom ironicon and one from the history;
     * the sent message shows them, and a received one shows a missing ironicon once downloaded.
     */
    @Test
    public void keyboardInsertsAndMessagesShowIronicons() throws Exception {
        installPack("Shapes/circles.iron");
        Phone.receiveSms(FROM, "Hi");
        activity = Phone.start().get();
        openThread();
        IroniconsKeyboard keyboard = openKeyboard();
        EditText text = (EditText) find(R.id.compose_text);

        // Emoji: a long press on the waving hand offers its skin tones, then the turns of the one picked.
        String wave = "\uD83D\uDC4B";
        // Scrolled to the emoji's position first, since only visible cells are children.
        int position = java.util.Arrays.asList(EmojiHelper.getInstance(activity).getEmojiList()).indexOf(wave);
        GridView emoji = page(keyboard, 3);
        emoji.setSelection(position);
        settle();
        // Child index is relative to the first visible cell.
        emoji.getChildAt(position - emoji.getFirstVisiblePosition()).performLongClick();
        ViewGroup tones = keyboard.mPopup.getContentView().findViewById(R.id.popup_ironicons_layout);
        assertEquals(6, tones.getChildCount());
        tones.getChildAt(3).performClick();
        ((ViewGroup) keyboard.mPopup.getContentView().findViewById(R.id.popup_ironicons_layout)).getChildAt(0).performClick();
        // A custom ironicon from its category, then the same again from the history.
        GridView category = page(keyboard, 1);
        category.getChildAt(0).performClick();
        page(keyboard, 0).getChildAt(0).performClick();
        // A custom ironicon is written as BEGIN_CUSTOM_ICON, its codepoint as one char, and a
        // space.
        String marker = IroniconsHelper.BEGIN_CUSTOM_ICON
                + (char) ((IroniconsHelper.CustomIronicon) category.getAdapter().getItem(0)).codepoint + " ";
        // The emoji with its tone, then the same marker twice: once from the category, once from
        // the history.
        assertEquals(wave + "\uD83C\uDFFD" + marker + marker, text.getText().toString());
        // The toned emoji and the two custom ironicons each carry one span.
        assertEquals(3, spans(text.getText(), IroniconSpan.class).length);

        // Sent, the message shows the three; a received one shows a missing ironicon once it is downloaded.
        find(R.id.compose_send_button).performClick();
        RecyclerView messages = (RecyclerView) find(R.id.compose_listview);
        // The received "Hi" and the sent message.
        Phone.waitFor(() -> messages.getAdapter().getItemCount() == 2);
        Phone.receiveSms(FROM, "Square \uE537\uE140 here");
        Phone.waitFor(() -> messages.getAdapter().getItemCount() == 3);
        Phone.waitFor(() -> {
            // Position 0 is the newest, the message just received.
            IroniconSpan[] icons = spans(body(messages, 0), IroniconSpan.class);
            return icons.length == 1 && middle(icons[0]) == 0xFFD32F2F;
        });
        assertEquals(3, spans(body(messages, 1), IroniconSpan.class).length);
    }

    /** The text of the message at this position of the conversation, newest first. */
    private static CharSequence body(RecyclerView messages, int position) {
        // A row has a view holder only once scrolled into view.
        messages.scrollToPosition(position);
        Phone.waitFor(() -> messages.findViewHolderForAdapterPosition(position) != null);
        View row = messages.findViewHolderForAdapterPosition(position).itemView;
        ViewGroup bubble = row.findViewById(R.id.bubble_layout);
        CharSequence text = "";
        // The last visible BodyTextView in the bubble wins; none gives "".
        for (int i = 0; i < bubble.getChildCount(); i++) {
            if (bubble.getChildAt(i) instanceof BodyTextView && bubble.getChildAt(i).getVisibility() == View.VISIBLE) {
                text = ((BodyTextView) bubble.getChildAt(i)).getText();
            }
        }
        return text;
    }

    /** The store lists the server's catalogue; a pack downloads, installs and shows in the keyboard. */
    @Test
    public void storePackInstallsAsKeyboardCategory() throws Exception {
        Phone.receiveSms(FROM, "Hi");
        activity = Phone.start().get();
        openThread();
        page(openKeyboard(), 1).findViewById(R.id.create_ironicon_store).performClick(); // the add page
        settle();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentStore);
        ViewGroup tabs = (ViewGroup) find(R.id.store_categories_layout);
        // Two tabs, the second named "Signs"; the list's second item is the pack installed below.
        Phone.waitFor(() -> tabs.getChildCount() == 2);
        assertEquals("Signs", ((TextView) tabs.getChildAt(1).findViewById(R.id.store_tab_item)).getText().toString());
        ListView items = (ListView) find(R.id.store_listview);
        Phone.waitFor(() -> items.getChildCount() == 2);
        assertEquals("Squares", ((TextView) items.getChildAt(1).findViewById(R.id.store_item_title)).getText().toString());

        // The service the dialog starts downloads and installs the pack, as the system would run it.
        items.performItemClick(items.getChildAt(1), 1, 1);
        dialog().findViewById(R.id.dialog_confirm).performClick();
        Intent download = shadowOf(Phone.app()).getNextStartedService();
        // Flags 0 and start id 1, as a first start.
        Robolectric.buildService(IroniconDownloadService.class, download).create().startCommand(0, 1);
        // The built-in category is listed too, with no ironicons.
        Phone.waitFor(() -> "My Ironicons:0 Squares:4".equals(categories()));
        Phone.waitFor(() -> activity.getString(R.string.new_ironicons_available).equals(ShadowToast.getTextOfLatestToast()));

        activity.onBackPressed();
        settle();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        // One child per ironicon of the pack's category.
        assertEquals(4, page(openKeyboard(), 1).getChildCount());
    }

    /** The creator, from the keyboard's add page, with the first pictures of the gallery picked. */
    private Dialog creatorWith(int count) {
        page(openKeyboard(), 1).findViewById(R.id.create_ironicon_fragment_add).performClick(); // the add page
        settle();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentPictureSelector
                && activity.getVisibleFragment().getVisibleFragment() instanceof FragmentAttachmentsPictures);
        View pictures = activity.getVisibleFragment().getVisibleFragment().getView();
        GridView grid = pictures.findViewById(R.id.attachments_pictures_grid);
        // Every cell laid out, so child i is position i; count must not exceed the pictures shown.
        Phone.waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount() && grid.getChildCount() > 0);
        for (int i = 0; i < count; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        pictures.findViewById(R.id.attachments_pictures_done).performClick();
        settle();
        return dialog();
    }

    /** Pictures picked become custom ironicons: uploaded, given codepoints, put in the chosen category. */
    @Test
    public void customIroniconsFromPicturesLandInTheirCategory() throws Exception {
        activity = AccountTest.register();
        Robolectric.setupContentProvider(AttachmentsTest.MediaProvider.class, "media");
        // Cleared so the grid holds only the pictures added here, in this order.
        AttachmentsTest.MediaProvider.IMAGES.clear();
        AttachmentsTest.addMedia("blue.png", "image/png", AttachmentsTest.png(300, 200, Color.BLUE));
        AttachmentsTest.addMedia("green.png", "image/png", AttachmentsTest.png(200, 200, Color.GREEN));
        Phone.receiveSms(FROM, "Hi");
        openThread();
        Dialog confirm = creatorWith(2);
        // The creator's category defaults to the built-in one.
        assertEquals("My Ironicons", ((IroniconCategory) ((Spinner) confirm.findViewById(R.id.ironicon_category_spinner))
                .getSelectedItem()).name);
        confirm.findViewById(R.id.dialog_confirm).performClick();
        Phone.waitFor(() -> !confirm.isShowing());
        assertEquals("My Ironicons:2", categories());

        GridView mine = page(openKeyboard(), 1);
        for (int i = 0; i < 2; i++) {
            assertTrue(((IroniconsHelper.CustomIronicon) mine.getAdapter().getItem(i)).codepoint >= 0xF000);
        }
    }

    /**
     * The creator's Edit: back from the editor brings no ironicon; Done brings the edited picture back to
     * the creator, which uploads it.
     */
    @Test
    public void creatorEditsItsPictureBeforeUpload() throws Exception {
        activity = AccountTest.register();
        Robolectric.setupContentProvider(AttachmentsTest.MediaProvider.class, "media");
        AttachmentsTest.MediaProvider.IMAGES.clear();
        Bitmap flag = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        flag.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(flag).drawRect(0, 100, 200, 200, blue); // red above, blue below
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        flag.compress(Bitmap.CompressFormat.PNG, 100, png);
        AttachmentsTest.addMedia("flag.png", "image/png", png.toByteArray());
        Phone.receiveSms(FROM, "Hi");
        openThread();

        // Back out of the editor first: the creator must not come back.
        creatorWith(1).findViewById(R.id.dialog_edit).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentImageEditorParent);
        activity.onBackPressed();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        creatorWith(1).findViewById(R.id.dialog_edit).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentImageEditorParent);
        Phone.waitFor(() -> activity.findViewById(R.id.filter_flip) != null);
        // A flip puts the blue lower half on top.
        activity.findViewById(R.id.filter_flip).performClick();
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_done);
        Dialog confirm = dialog();
        confirm.findViewById(R.id.dialog_confirm).performClick();
        Phone.waitFor(() -> !confirm.isShowing());
        assertEquals("My Ironicons:1", categories());
        // The only picture in the ironicons folder is the one just made.
        File[] icons = new File(activity.getFilesDir(), "ironicons").listFiles();
        Bitmap icon = BitmapFactory.decodeFile(icons[0].getPath());
        assertEquals(Color.BLUE, icon.getPixel(50, 5)); // flipped: blue on top
    }

    /** A category shared as a .iron attachment and deleted; the .iron received back installs it again. */
    @Test
    public void categorySharedDeletedAndReceivedPackInstalled() throws Exception {
        installPack("Signs/triangles.iron");
        Phone.receiveSms(FROM, "Hi");
        activity = Phone.start().get();
        openThread();
        IroniconsKeyboard keyboard = openKeyboard();
        // Tab 1 is the installed category.
        View tab = ((ViewGroup) keyboard.findViewById(R.id.compose_ironicons_tabs)).getChildAt(1);
        // The category's options: share puts it in the compose bar as a .iron; delete removes it.
        tab.performLongClick();
        dialog().findViewById(R.id.dialog_share).performClick();
        settle();
        AttachmentUploadLayout strip = (AttachmentUploadLayout) find(R.id.compose_attachments);
        assertEquals(1, strip.getSize());
        Attachment shared = strip.getAttachments().getAttachment(0);
        assertEquals("application/ironicons_zip", shared.getMimeType());
        // Read before the delete, to send the same bytes back in the MMS.
        byte[] pack = Files.readAllBytes(AttachmentHelper.getFile(activity, shared).toPath());

        tab.performLongClick();
        dialog().findViewById(R.id.dialog_delete).performClick();
        assertEquals("My Ironicons:0", categories());
        find(R.id.keyboard_ironicon_button).performClick(); // closed again, to leave the messages room

        // The pack comes back in an MMS, as the carrier hands it over; a tap on its bubble installs it.
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue(FROM));
        PduPart part = new PduPart();
        part.setContentType("application/ironicons_zip".getBytes());
        part.setData(pack);
        conf.setBody(new PduBody());
        conf.getBody().addPart(part);
        // save must report the message stored.
        assertTrue(MessageHelper.save(Phone.app(), MessageParser.parseMms(Phone.app(), conf), true));
        RecyclerView messages = (RecyclerView) find(R.id.compose_listview);
        Phone.waitFor(() -> messages.getAdapter().getItemCount() == 2);
        messages.scrollToPosition(0);
        Phone.waitFor(() -> messages.findViewHolderForAdapterPosition(0) != null);
        ((ViewGroup) messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bubble_attachments))
                .getChildAt(0).performClick();
        // The received pack brings back the category with all four ironicons.
        Phone.waitFor(() -> "My Ironicons:0 Triangles:4".equals(categories()));
    }

    /** Emoticons become emoji before markup is found, so each span lands on its own text. */
    @Test
    public void parseMessageKeepsOffsetsAfterEmoticons() {
        SpannableStringBuilder text = IroniconsHelper.parseMessage(Phone.app(), ":-) [b]hi[/b] :'( :)", 30f, 1f);
        // Each emoticon becomes a two-char emoji, so ":-)" and ":'(" lose one char each and ":)"
        // keeps its length.
        assertEquals("\uD83D\uDE42 [b]hi[/b] \uD83D\uDE22 \uD83D\uDE42", text.toString());
        StringBuilder spans = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            spans.append(span.getClass().getSimpleName()).append(' ')
                    .append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(',');
        }
        // "[b]" sits at 4 in the input and at 3 after ":-)" is replaced, so spans found before the
        // replacement would land one char late.
        assertEquals("RelativeSizeSpan [b],RelativeSizeSpan [/b],StyleSpan [b]hi[/b],IroniconSpan \uD83D\uDE42,"
                + "IroniconSpan \uD83D\uDE22,IroniconSpan \uD83D\uDE42,", spans.toString());
        // Surrounding spaces still count as a single emoji.
        assertTrue(IroniconsHelper.isSingleEmoji(Phone.app(), " :-) "));
    }

    /** A .iron file holding this manifest and these files (name, bytes pairs). */
    private static File pack(String manifest, Object... files) throws IOException {
        File file = File.createTempFile("pack", ".iron", Phone.app().getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The manifest is always the first entry, named pack.iro.
            zip.putNextEntry(new ZipEntry("pack.iro"));
            zip.write(manifest.getBytes());
            // The rest come as name, bytes pairs, so there must be an even number of them.
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) files[i]));
                zip.write((byte[]) files[i + 1]);
            }
        }
        return file;
    }

    /**
     * Packs: an emoji overlay pack installs its pictures, an empty entry is skipped, a picture that
     * isn't a PNG is refused; a deleted category takes all its ironicons and their history along.
     */
    @Test
    public void packsInstallSkipRefuseAndDelete() throws Exception {
        byte[] png = AttachmentsTest.png(100, 100, Color.RED);
        IroniconFileParser.unpackZip(Phone.app(), pack("<unicode_emoji_overlay/>", "1f600.png", png), null);
        // An overlay picture keeps its entry's name.
        assertTrue(new File(AttachmentHelper.getEmojiOverlayDirectory(Phone.app()), "1f600.png").exists());

        // Entry 57344 names no file and is skipped, which leaves T with 2.
        IroniconFileParser.unpackZip(Phone.app(), pack("<custom_ironicon><category icon=\"i.png\" title=\"T\">"
                + "<entry codepoint=\"57344\"/><entry codepoint=\"57345\">a.png</entry>"
                + "<entry codepoint=\"57346\">b.png</entry></category></custom_ironicon>",
                "i.png", png, "a.png", png, "b.png", png), null);
        assertEquals("My Ironicons:0 T:2", categories());
        try {
            // c.jpg holds PNG bytes, so the refusal goes by its name.
            IroniconFileParser.unpackZip(Phone.app(), pack("<custom_ironicon><category icon=\"i.png\" title=\"U\">"
                    + "<entry codepoint=\"57347\">c.jpg</entry></category></custom_ironicon>", "i.png", png, "c.jpg", png), null);
            fail("a pack with a picture that isn't a PNG is refused");
        } catch (IOException expected) {
        }

        // A history entry for one of T's ironicons, which the delete must clear too.
        IroniconsHelper.insertIroniconIntoHistory(Phone.app(), 57346, "/ironicons/57346.png");
        try (Cursor category = Phone.app().getContentResolver().query(IroniconContract.Category.CONTENT_URI,
                null, "category=?", new String[]{"T"}, null)) {
            category.moveToFirst();
            Phone.app().getContentResolver().delete(android.net.Uri.withAppendedPath(IroniconContract.Category.CONTENT_URI,
                    category.getString(category.getColumnIndex("_id"))), null, null);
        }
        // The delete also removes the category's pictures from the ironicons folder.
        assertEquals(0, new File(Phone.app().getFilesDir(), "ironicons").list().length);
        try (Cursor history = Phone.app().getContentResolver().query(IroniconContract.IroniconHistory.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, history.getCount());
        }
    }
}
