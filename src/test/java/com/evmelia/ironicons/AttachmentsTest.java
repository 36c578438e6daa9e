package com.evmelia.ironicons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.evmelia.ironicons.server.StubServer;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Attachments: pick, preview, attach, view, link previews, vCards, audio, upload and download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub server's TLS runs in this JVM and can't use Conscrypt
public class AttachmentsTest {
    static final String NUMBER = "+15551234567";
    private MainActivity activity;

    /** The phone's media store as AttachmentHolder reads it: image and video rows, no thumbnails. */
    public static class MediaProvider extends Phone.ReadOnlyProvider {
        static final List<Object[]> IMAGES = new ArrayList<>(), VIDEOS = new ArrayList<>();
        private static final String[] COLUMNS = {"_id", "_data", "orientation", "bucket_display_name",
                "bucket_id", "mime_type", "date_added", "_size"};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
            List<Object[]> rows = uri.getPath().contains("thumbnails") || uri.getPath().startsWith("/internal")
                    ? new ArrayList<>() : uri.getPath().contains("/video/") ? VIDEOS : IMAGES;
            for (Object[] row : rows) {
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(row[0].toString())) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (int i = 0; i < COLUMNS.length; i++) {
                        builder.add(COLUMNS[i], row[i]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor cursor = query(uri, null, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(5) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try (Cursor cursor = query(uri, null, null, null, null)) {
                cursor.moveToFirst();
                return ParcelFileDescriptor.open(new File(cursor.getString(1)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    @Before
    public void setUp() {
        Phone.grantAll();
        MediaProvider.IMAGES.clear();
        MediaProvider.VIDEOS.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A file in the phone's camera folder, listed in the media store as it would be. */
    static Uri addMedia(String name, String mimeType, byte[] data) throws IOException {
        File dir = new File(Phone.app().getCacheDir(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        List<Object[]> rows = mimeType.startsWith("video/") ? MediaProvider.VIDEOS : MediaProvider.IMAGES;
        long id = MediaProvider.IMAGES.size() + MediaProvider.VIDEOS.size() + 1;
        rows.add(new Object[]{id, file.getPath(), 0, "Camera", 1234, mimeType,
                System.currentTimeMillis() / 1000 - id, (long) data.length});
        return Uri.parse((rows == MediaProvider.VIDEOS ? "content://media/external/video/media/"
                : "content://media/external/images/media/") + id);
    }

    /** Lets delayed work (animations, layout callbacks) run, then waits. */
    private static void settle(BooleanSupplier condition) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.waitFor(condition);
    }

    /** The app from its start, in the conversation with NUMBER (opened from its row). */
    private FragmentComposeMessage openConversation() {
        return openConversation(NUMBER);
    }

    /** The app from its start, in the conversation with the number that just texted (opened from its row). */
    private FragmentComposeMessage openConversation(String number) {
        Phone.receiveSms(number, "Send me the pictures");
        activity = Phone.start().get();
        RecyclerView list = activity.getVisibleFragment().getView().findViewById(R.id.thread_listview);
        Phone.waitFor(() -> list.getChildCount() > 0);
        Phone.tap(list.getChildAt(0));
        settle(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        return (FragmentComposeMessage) activity.getVisibleFragment();
    }

    private static AnimatedFragment child(AnimatedFragment parent) {
        return parent.getVisibleFragment();
    }

    private static AttachmentUploadLayout strip(FragmentComposeMessage compose) {
        return compose.getView().findViewById(R.id.compose_attachments);
    }

    /** Opens the picker from the attach button and picks the gallery item showing this file. */
    private void pickFromGallery(FragmentComposeMessage compose, String name) {
        compose.getView().findViewById(R.id.compose_attach_button).performClick();
        settle(() -> child(compose) instanceof FragmentPictureSelector
                && child(child(compose)) instanceof FragmentAttachmentsPictures);
        View page = child(child(compose)).getView();
        GridView grid = page.findViewById(R.id.attachments_pictures_grid);
        settle(() -> grid.getChildCount() == grid.getAdapter().getCount() && grid.getChildCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((AttachmentHolder.Thumb) grid.getAdapter().getItem(i)).filepath.endsWith(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        page.findViewById(R.id.attachments_pictures_done).performClick();
        settle(() -> child(compose) instanceof FragmentPreviewParent);
    }

    /** The last n messages saved, newest first. */
    static List<MessageContainer> lastMessages(int n) {
        List<MessageContainer> messages = new ArrayList<>();
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI,
                null, null, null, "_id DESC")) {
            while (messages.size() < n && cursor.moveToNext()) {
                messages.add(MessageLoader.load(Phone.app(), cursor));
            }
        }
        return messages;
    }

    /** The picture in the attachment's file inside the app. */
    private static Bitmap picture(Attachment attachment) {
        return BitmapFactory.decodeFile(AttachmentHelper.getFile(Phone.app(), attachment).getPath());
    }

    /**
     * A picture picked from the gallery is previewed, given a filter and attached; a picture
     * taken with the camera is attached too; a video picked is sent straight from its preview.
     */
    @Test
    public void pickPreviewFilterAttachOrSend() throws Exception {
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        addMedia("red.png", "image/png", png(40, 30, Color.RED));
        addMedia("clip.mp4", "video/mp4", new byte[2048]);
        FragmentComposeMessage compose = openConversation();

        pickFromGallery(compose, "red.png");
        FragmentPreviewImage preview = (FragmentPreviewImage) child(compose);
        View sepia = preview.getView().findViewById(R.id.filter_sepia);
        settle(sepia::hasOnClickListeners);
        sepia.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_attachment_preview_select);
        settle(() -> child(compose) == null && strip(compose).getSize() == 1);
        int pixel = picture(strip(compose).getAttachments().getAttachment(0)).getPixel(20, 15);
        assertNotEquals(Color.RED, pixel);
        assertTrue(Color.green(pixel) > 0);

        // The camera app writes its photo where the app asked, through the app's provider.
        compose.getView().findViewById(R.id.compose_attach_button).performClick();
        settle(() -> child(compose) instanceof FragmentPictureSelector);
        child(compose).getView().findViewById(R.id.attachments_camera).performClick();
        settle(() -> child(child(compose)) instanceof FragmentAttachmentsCamera);
        child(child(compose)).getView().findViewById(R.id.attachments_camera_photo).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = Phone.app().getContentResolver().openOutputStream(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(png(30, 40, Color.BLUE));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        settle(() -> child(compose) instanceof FragmentPreviewImage);
        shadowOf(activity).clickMenuItem(R.id.action_attachment_preview_select);
        settle(() -> child(compose) == null && strip(compose).getSize() == 2);
        assertTrue(Color.blue(picture(strip(compose).getAttachments().getAttachment(1)).getPixel(10, 10)) > 250);

        pickFromGallery(compose, "clip.mp4");
        assertTrue(child(compose) instanceof FragmentPreviewVideo);
        shadowOf(activity).clickMenuItem(R.id.action_attachment_preview_send);
        settle(() -> strip(compose).getSize() == 0);
        // Each attachment goes as a message of its own, the video last.
        List<MessageContainer> sent = lastMessages(3);
        assertEquals("video/mp4", sent.get(0).getAttachments().getAttachment(0).getMimeType());
        assertEquals(2048, AttachmentHelper.getFile(Phone.app(), sent.get(0).getAttachments().getAttachment(0)).length());
        assertEquals("image/png", sent.get(2).getAttachments().getAttachment(0).getMimeType());
        assertNotNull(Phone.app().getSystemService(android.app.job.JobScheduler.class).getPendingJob(1));
    }

    private static android.app.Dialog dialog() {
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A picture a keyboard commits into the compose text (its image picker or clipboard paste). */
    private static void commit(FragmentComposeMessage compose, Uri picture) {
        MessageEditText text = compose.getView().findViewById(R.id.compose_text);
        EditorInfo info = new EditorInfo();
        assertTrue(InputConnectionCompat.commitContent(text.onCreateInputConnection(info), info,
                new InputContentInfoCompat(picture, new ClipDescription("picture", new String[]{"image/png"}), null),
                InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));
    }

    /**
     * Pictures a keyboard commits are attached to the compose strip; a long press removes
     * one (and its file), a tap opens the other's options page and from it the picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the removal's circular reveal ends only on a render thread
    public void composeStripShowsRemovesAndOpens() throws Exception {
        Uri[] pictures = {addMedia("green.png", "image/png", png(40, 30, Color.GREEN)),
                addMedia("gray.png", "image/png", png(30, 30, Color.GRAY))};
        FragmentComposeMessage compose = openConversation();
        for (Uri picture : pictures) {
            commit(compose, picture);
        }
        AttachmentUploadLayout strip = strip(compose);
        settle(() -> strip.getChildCount() == 2);
        assertEquals(2, strip.getSize());
        assertNotNull(((RippleButton) strip.getChildAt(1)).getDrawable());

        File removed = AttachmentHelper.getFile(Phone.app(), strip.getAttachments().getAttachment(0));
        assertTrue(removed.exists());
        strip.getChildAt(0).performLongClick();
        dialog().findViewById(R.id.dialog_confirm).performClick();
        settle(() -> strip.getChildCount() == 1);
        assertEquals(1, strip.getSize());
        assertFalse(removed.exists());

        strip.getChildAt(0).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentAttachmentOptions);
        activity.getVisibleFragment().getView().findViewById(R.id.attachment_options_view).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentViewer);
    }

    /** A one-pixel GIF. */
    static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0,
            0, 0, 0, 0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    /** The first attachment bubble of the message's row in the open conversation. */
    private View attachmentBubble(long messageId) {
        RecyclerView messages = activity.getVisibleFragment().getView().findViewById(R.id.compose_listview);
        Phone.waitFor(() -> messages.getAdapter().getItemCount() > 0);
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            if (messages.getAdapter().getItemId(i) == messageId) {
                int position = i;
                messages.scrollToPosition(position);
                Phone.waitFor(() -> messages.findViewHolderForAdapterPosition(position) != null);
                return ((ViewGroup) messages.findViewHolderForAdapterPosition(position).itemView
                        .findViewById(R.id.bubble_attachments)).getChildAt(0);
            }
        }
        throw new AssertionError("no row for message " + messageId);
    }

    /**
     * A picture, a GIF and a video received by MMS and a picture linked in a text (fetched
     * from the web) open full screen from a bubble, one page each, and the pages turn.
     */
    @Test
    public void viewerPagesThroughPictureGifVideoAndWebPicture() throws Exception {
        StubServer.start();
        Phone.receiveSms(NUMBER, "https://www.image-host.example/preview.png");
        Phone.runJob(1);
        Phone.receiveMms(NUMBER, null, "image/png", png(40, 30, Color.RED), "image/gif", GIF, "video/mp4", new byte[2048]);
        long picture = lastMessages(3).get(2).getId();
        long gif = lastMessages(3).get(1).getId();
        openConversation();
        // A one-frame GIF keeps its picture in the bubble once decoded.
        View gifBubble = attachmentBubble(gif);
        Thread.sleep(500);
        settle(() -> true);
        Bitmap shown = Bitmap.createBitmap(gifBubble.getWidth(), gifBubble.getHeight(), Bitmap.Config.ARGB_8888);
        gifBubble.draw(new Canvas(shown));
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);
        attachmentBubble(picture).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentViewer);
        FragmentViewer viewer = (FragmentViewer) activity.getVisibleFragment();
        ViewPager2 pager = (ViewPager2) viewer.getView();
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        // A double tap zooms the picture in and stops the pages turning by swipe.
        settle(() -> resumedPage(viewer) instanceof ViewerImageFragment);
        MultiTouchBasicView image = (MultiTouchBasicView) resumedPage(viewer).getView();
        RectF whole = image.getMatrixRect();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 110, MotionEvent.ACTION_UP, x, y, 0));
        settle(() -> image.getScale() > 1.5f);
        assertFalse(pager.isUserInputEnabled());
        // Leaving the page shows the picture whole again and lets the pages turn by swipe.
        pager.setCurrentItem(0, false);
        settle(() -> resumedPage(viewer) != null);
        assertEquals(whole, image.getMatrixRect());
        assertTrue(pager.isUserInputEnabled());
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            settle(() -> resumedPage(viewer) != null);
            pages.append(resumedPage(viewer).getClass().getSimpleName()).append(' ');
        }
        assertEquals("ViewerImageFragment ViewerImageFragment ViewerGifFragment ViewerVideoFragment ", pages.toString());
    }

    private static Fragment resumedPage(FragmentViewer viewer) {
        for (Fragment page : viewer.getChildFragmentManager().getFragments()) {
            if (page.isResumed()) {
                return page;
            }
        }
        return null;
    }

    /** Every text the view shows, in order, one a line. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * A link in a text gets its preview from the page (title, description, picture); a vCard
     * shows as a contact card; an audio attachment plays in its bubble, and stops.
     */
    @Test
    public void linkPreviewVCardAndAudioBubbles() throws Exception {
        StubServer.start();
        Phone.receiveSms(NUMBER, "https://www.vendor-site.example/");
        Phone.runJob(1);
        long link = lastMessages(1).get(0).getId();
        Phone.receiveMms(NUMBER, null, "text/x-vcard", ("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nORG:Harbour Works\n"
                + "TEL;TYPE=work:+15557654321\nEMAIL:ann@example.com\nEND:VCARD\n").getBytes());
        long vcard = lastMessages(1).get(0).getId();
        Phone.receiveMms(NUMBER, null, "audio/mpeg", new byte[4096]);
        Attachment audio = lastMessages(1).get(0).getAttachments().getAttachment(0);
        openConversation();

        String preview = texts(attachmentBubble(link));
        assertTrue(attachmentBubble(link) instanceof BubbleLink);
        assertTrue(preview, preview.startsWith("Ironicons\nPlaceholder page of the app's own site.\nwww.vendor-site.example"));
        String card = texts(attachmentBubble(vcard));
        assertTrue(attachmentBubble(vcard) instanceof BubbleVCard);
        assertTrue(card, card.startsWith("Ann Lee\n") && card.contains("Harbour Works\n")
                && card.contains("(work) +15557654321\n") && card.contains("ann@example.com\n"));
        // Without an app that shows contacts, tapping the card says it can't be opened.
        shadowOf(Phone.app()).checkActivities(true);
        attachmentBubble(vcard).performClick();
        assertEquals(Phone.app().getString(R.string.cant_open_attachment), ShadowToast.getTextOfLatestToast());
        // An attachment that is gone has no type.
        assertNull(Phone.app().getContentResolver().getType(ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, 424242)));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), ContentUris.withAppendedId(
                AttachmentContract.CONTENT_URI, audio.getId())), new ShadowMediaPlayer.MediaInfo(75000, 100));
        BubbleAudio bubble = (BubbleAudio) attachmentBubble(audio.getMessageId());
        bubble.getChildAt(0).performClick();
        SeekBar seekBar = (SeekBar) bubble.getChildAt(1);
        settle(() -> seekBar.getMax() == 75000 && seekBar.getProgress() > 0);
        assertEquals(String.format("0:%02d", seekBar.getProgress() / 1000), "" + ((TextView) bubble.getChildAt(2)).getText());
        bubble.getChildAt(0).performClick();
        int stopped = seekBar.getProgress();
        settle(() -> true);
        assertEquals(stopped, seekBar.getProgress());
    }

    /** A form POST to one of the app's servers, as another phone's app would make it; the answer. */
    static String post(String url, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a US number with the server as its app does: asks for the code, sends it back; the hash. */
    static String register(String national) throws Exception {
        post("https://api.verification-service.example/requestText2.php", "country_code", "1", "number", national);
        return new JSONObject(post(VerifyNumberService.VERIFY_URL, "country_code", "1", "number", national,
                "code", StubServer.lastCode("+1" + national))).getString("hash");
    }

    /**
     * A picture sent to a registered friend is uploaded to the server and goes out with its
     * address; sent back to the phone in a push, it is downloaded from there, saved and marked
     * received.
     */
    @Test
    public void attachmentUploadsAndDownloadsThroughServer() throws Exception {
        StubServer.start();
        String friend = "+12025550162";
        String friendHash = register("2025550162");
        // The phone's own number, registered and stored as VerifyNumberService stores it.
        Preferences preferences = new Preferences(Phone.app());
        preferences.setPhoneCode(1);
        preferences.setNumber(2025550161L);
        preferences.setGcmId("push-token");
        preferences.setRegistrationHash(register("2025550161"));
        assertTrue(preferences.isRegistered());

        byte[] picture = png(40, 30, Color.MAGENTA);
        Uri media = addMedia("magenta.png", "image/png", picture);
        FragmentComposeMessage compose = openConversation(friend);
        commit(compose, media);
        compose.getView().findViewById(R.id.compose_send_button).performClick();
        Phone.runJob(1);
        Attachment sent = lastMessages(1).get(0).getAttachments().getAttachment(0);
        assertEquals(20, sent.getStatus());
        List<Map<String, String>> pushes = StubServer.takePushes(friend);
        assertEquals(1, pushes.size());
        JSONObject uploaded = new JSONArray(pushes.get(0).get("attachments")).getJSONObject(0);
        assertEquals(sent.getUploadedLocation(), uploaded.getString("location"));
        byte[] stored = java.nio.file.Files.readAllBytes(AttachmentHelper.getFile(Phone.app(), sent).toPath());
        try (InputStream in = new URL(sent.getUploadedLocation()).openStream()) {
            assertArrayEquals(stored, in.readAllBytes());
        }

        // The friend sends it back; the push the server makes for the phone is delivered.
        post(NetworkJobService.GCM_SERVER_URL, "hash", friendHash, "sender", "Friend <+1 2025550162>;",
                "recipients", "Me <+1 2025550161>;", "message_content", "Here it is",
                "attachments", pushes.get(0).get("attachments"), "tr_id", "t-26", "date", "" + System.currentTimeMillis());
        Bundle push = new Bundle();
        StubServer.takePushes("+12025550161").get(0).forEach(push::putString);
        Robolectric.buildService(IroniconsMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Phone.runJob(1);
        List<MessageContainer> received = lastMessages(2); // the picture follows the text as a message of its own
        assertEquals("Here it is", received.get(1).getBody());
        Attachment downloaded = received.get(0).getAttachments().getAttachment(0);
        assertTrue(downloaded.isDownloaded());
        assertArrayEquals(stored, java.nio.file.Files.readAllBytes(
                AttachmentHelper.getFile(Phone.app(), downloaded).toPath()));
        // The open conversation shows it, and a tap opens it full screen.
        settle(() -> true);
        attachmentBubble(received.get(0).getId()).performClick();
        settle(() -> activity.getVisibleFragment() instanceof FragmentViewer);
    }

    /**
     * Link rules: a page whose server names its charset, as most do, still gets its preview; a
     * YouTube link that carries a start time is still taken as YouTube.
     */
    @Test
    public void linksAreKnownWhateverTheirParameters() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Harbour news</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            String url = "http://" + site.getAddress().getHostString() + ":" + site.getAddress().getPort() + "/";
            Attachment link = new Attachment();
            link.setType(Attachment.Type.LINK);
            link.setStatus(11);
            link.setMimeType("link");
            link.setLinkLocation(url);
            AttachmentHelper.saveToDb(Phone.app(), link);
            LinkHelper.getLinkThumb(Phone.app(), link, url);
            assertEquals("Harbour news", link.getTitle());
            assertEquals(21, link.getStatus());
        } finally {
            site.stop(0);
        }

        MessageContainer message = MessagingTest.outgoing(NUMBER, "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42");
        LinkHelper.parseLinks(Phone.app(), message);
        assertEquals("video/youtube", message.getAttachments().getAttachment(0).getMimeType());
    }

    /**
     * vCard rules, for a card as other phones write it (3.0, long lines folded): a folded value
     * keeps the space at its fold, and a folded photo that the end of the card follows is read.
     */
    @Test
    public void vCardFoldedValuesAndPhotoAreRead() throws Exception {
        byte[] photo = png(8, 8, Color.BLUE);
        String base64 = android.util.Base64.encodeToString(photo, android.util.Base64.NO_WRAP);
        Phone.receiveMms(NUMBER, null, "text/x-vcard", ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\n"
                + "ADR;TYPE=work:;;1 Harbour\r\n  Road;Portsmouth;;;\r\n"
                + "PHOTO;ENCODING=b;TYPE=PNG:" + base64.substring(0, 40) + "\r\n " + base64.substring(40)
                + "\r\nEND:VCARD\r\n").getBytes());
        Attachment card = lastMessages(1).get(0).getAttachments().getAttachment(0);
        assertEquals(";;1 Harbour Road;Portsmouth;;;", VCardParser.getAttribute(Phone.app(), card, "ADR").get(0).result);
        Contact contact = VCardParser.parse(Phone.app(), card);
        assertEquals("Ann Lee", contact.getName());
        assertArrayEquals(photo, contact.getIconData());
    }
}
