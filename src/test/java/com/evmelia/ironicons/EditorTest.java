/*
 * Robolectric tests that drive the image editor and the wallpaper picker through MainActivity,
 * with the media store and the contacts provider replaced by the two nested providers. Each test
 * grants permissions and registers its providers before starting the activity, because the app
 * reads them as it starts. The activity field is set by each test, and the canvas field only by
 * openEditor, so drag and changes work only after the editor has opened. The helpers send raw
 * touch events and click views, then wait or advance the main looper until the UI reaches the
 * state being checked.
 */
package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The image editor and the wallpaper, from MainActivity's start, with the phone's
 * gallery and contacts played by the two providers below. RenderScript computes nothing here, so
 * blur and tilt-shift are checked by their undo step and their settings, not by pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Assigned by each test right after Phone.start(); every view helper reads it, so it must be
     * set first.
     */
    private MainActivity activity;
    /**
     * Set only in openEditor; drag and changes read it and would throw a NullPointerException
     * before the editor opens.
     */
    private MultiTouchView canvas;

    /** The phone's gallery: one picture in its external images, with no thumbnails. */
    public static class Gallery extends Phone.ReadOnlyProvider {
        /**
         * Static because Robolectric builds the provider instance itself; galleryHolds stores the
         * file here before registering it, and query reads it on every call.
         */
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are exactly the caller's projection, so any other URI gets an
            // empty cursor of the same shape.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Fills each requested column: DATA gets the file path, MIME_TYPE gets PNG,
                    // SIZE gets the byte count, and any other column gets 1. For example, the
                    // projection {_id, _data} yields {1, path}.
                    row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? picture.getPath()
                            : projection[i].equals(MediaStore.Images.Media.MIME_TYPE) ? "image/png"
                            : projection[i].equals(MediaStore.Images.Media.SIZE) ? picture.length() : 1;
                }
                // Only one row, so the picker grid that pickFromGallery waits for ends up with
                // exactly one item.
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** The phone's contacts: their rows as ContactsContract.Data shows them, one raw contact each. */
    public static class PhoneBook extends Phone.ReadOnlyProvider {
        private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so the contacts last only
            // as long as this provider instance.
            db = SQLiteDatabase.create(null);
            // One flat table serves the data, raw_contacts and phone_lookup views; data1 to data8
            // have no type, matching the generic data columns.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER,"
                    + " mimetype TEXT, display_name TEXT, lookup TEXT, starred INTEGER DEFAULT 0,"
                    + " times_contacted INTEGER DEFAULT 0, data1, data2, data3, data4, data5, data6, data7, data8)");
            return true;
        }

        /**
         * Uses one id for both the raw contact and the contact, and sets the lookup key to "key"
         * plus the id. data2 = 2 is ContactsContract's TYPE_MOBILE for a phone row.
         */
        void add(long id, String name, String number) {
            db.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, display_name, lookup, data1, data2)"
                    + " VALUES (?, ?, ?, ?, ?, ?, 2)", new Object[]{id, id, PHONE, name, "key" + id, number});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Chooses the view by the URI's first path segment. A URI with no path segments makes
            // get(0) throw.
            switch (uri.getPathSegments().get(0)) {
                case "data":
                    return db.query("data", projection, selection, args, null, null, sort);
                case "raw_contacts":
                    // Every distinct raw_contact_id, renamed to _id. The caller's projection and
                    // sort are ignored.
                    return db.query(true, "data", new String[]{"raw_contact_id AS _id"}, selection, args, null, null, null, null);
                case "phone_lookup":
                    // Compares against the stored number with '+' removed. The stored
                    // "+12025550101" matches a lookup whose last segment is "12025550101", but not
                    // one that still carries the plus sign.
                    return db.rawQuery("SELECT contact_id AS _id, display_name, lookup FROM data WHERE mimetype=?"
                            + " AND replace(data1, '+', '')=?", new String[]{PHONE, uri.getLastPathSegment()});
                default:
                    // Any other path returns null rather than an empty cursor.
                    return null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies raw_contact_id into contact_id so an inserted row joins its contact. If
            // raw_contact_id is absent, getAsLong gives null and null is stored.
            values.put("contact_id", values.getAsLong("raw_contact_id"));
            // Returns the URI with the new row id appended; if the insert fails, db.insert returns
            // -1 and that is appended instead.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The URI is ignored, so the selection applies to the whole data table.
            return db.update("data", values, selection, args);
        }
    }

    /** Puts a picture in the gallery: its left half one colour, its right half another. */
    private static void galleryHolds(int left, int right) throws IOException {
        // 120 by 90 pixels. eraseColor fills it all with the left colour, then the rectangle
        // repaints columns 60 to 119 with the right colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        new Canvas(bitmap).drawRect(60, 0, 120, 90, paint);
        // The left colour's int is part of the name, so galleryHolds calls with different left
        // colours write separate files.
        Gallery.picture = new File(Phone.app().getCacheDir(), "picture" + left + ".png");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers a new Gallery under the media store authority; the static picture field is
        // already set for its queries.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The gallery's lists load once; the new picture shows as after the phone's media scan.
        AttachmentHolder.getInstance(Phone.app()).reset();
    }

    /**
     * True when red, green and blue each differ by at most 2; alpha is not compared. For example,
     * rgb(0, 0, 254) is near BLUE.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 2 && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The condition is already true, so this call never waits on any view state; any settling
        // comes from Phone.waitFor itself.
        Phone.waitFor(() -> true);
    }

    private void pickFromGallery() {
        Phone.waitFor(() -> {
            GridView grid = activity.findViewById(R.id.attachments_pictures_grid);
            // The grid is looked up again on each check because it may not exist yet; a count of 1
            // means the gallery's single row has loaded.
            return grid != null && grid.getCount() == 1;
        });
        GridView grid = activity.findViewById(R.id.attachments_pictures_grid);
        // Clicks position 0 with id 0, using a view taken from the adapter, since the grid may not
        // have laid out its children yet.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    /** A finger drawn over the editor's canvas from one point of the picture to another. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        // The picture point under touch (0, 0); touch coordinates come from subtracting it and
        // scaling.
        PointF origin = canvas.transformTouchToPoint(0, 0);
        // Touch pixels per picture unit, measured over 10000 touch pixels for precision. Only x is
        // measured, so this assumes equal scaling on both axes. If touch x 10000 maps 5000 units
        // past the origin, the scale is 2 and picture x 60 becomes touch x 120.
        float scale = 10000 / (canvas.transformTouchToPoint(10000, 10000).x - origin.x);
        long time = SystemClock.uptimeMillis();
        // Seven events: DOWN at i = 0, MOVE for i = 1 to 5, and UP at i = 6.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // min(i, 5) keeps the UP on the end point. A drag from 20 to 100 visits 20, 36, 52,
            // 68, 84, 100, 100. When start and end are equal, it is a tap.
            float x = fromX + (toX - fromX) * Math.min(i, 5) / 5;
            float y = fromY + (toY - fromY) * Math.min(i, 5) / 5;
            // Every event has the same down and event time, so a gesture detector sees no elapsed
            // time.
            canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, action, (x - origin.x) * scale, (y - origin.y) * scale, 0));
        }
    }

    /** Opens a slider's bar and touches it at this fraction of its height from the bottom. */
    private void slide(int id, float fraction) {
        ExpandableView slider = activity.findViewById(id);
        // Clicking the slider opens its bar; the bar has no height until it has been laid out,
        // hence the wait.
        slider.performClick();
        View bar = slider.getChild();
        Phone.waitFor(() -> bar.getHeight() > 0);
        long time = SystemClock.uptimeMillis();
        // Counts y down from the bar's top. A bar 200 pixels high touched at 0.75 gets y = 50;
        // fraction 1 gives the top edge and 0 the bottom edge.
        float y = bar.getHeight() * (1 - fraction);
        // x = 1 stays just inside the bar's left edge. DOWN and UP are sent at one point, so this
        // is a tap, not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, y, 0));
    }

    /**
     * Text tools read their input from this hidden field, so setting its text stands in for
     * typing.
     */
    private void type(String text) {
        ((EditText) activity.findViewById(R.id.options_text_invisible)).setText(text);
    }

    /** Runs the user's action and waits, letting animations run, until the canvas shows a change. */
    private Bitmap changes(Runnable action) {
        Bitmap before = canvas.getBitmap();
        action.run();
        Phone.waitFor(() -> {
            // Advances the main looper 50 ms on each check, so animations and posted work move
            // forward between comparisons.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Finishes only when the canvas differs from the bitmap taken before the action; an
            // action that changes nothing never satisfies the wait.
            return !canvas.getBitmap().sameAs(before);
        });
        return canvas.getBitmap();
    }

    /** The bitmap as a picture stored for a conversation. */
    private Attachment picture(Bitmap bitmap) throws Throwable {
        // Always the same file name, so each call overwrites the previous picture.
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Attachment photo = new Attachment();
        photo.setType(Attachment.Type.LOCAL_STORAGE);
        photo.setLocation(file.getPath());
        photo.setMimeType("image/png");
        // The test later reads the saved result back through AttachmentHelper.getFile for this
        // same attachment.
        AttachmentHelper.makeLocal(activity, photo);
        return photo;
    }

    /** Opens the editor on the picture from the conversation with Ann; the conversation's page. */
    private FragmentComposeMessage openEditor(Attachment photo) {
        // The same number the wallpaper test registers for Ann in PhoneBook.
        activity.showThread(Contacts.getQuickContact(activity, "+12025550101"));
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        FragmentComposeMessage compose = (FragmentComposeMessage) activity.getVisibleFragment();
        compose.showEditor(photo, null);
        // Waits first for the view and then for its current layer, so callers can read the canvas
        // bitmap as soon as this returns.
        Phone.waitFor(() -> activity.findViewById(R.id.attachment_options_image_holder) != null);
        canvas = activity.findViewById(R.id.attachment_options_image_holder);
        Phone.waitFor(() -> canvas.getCurrentLayer() != null);
        return compose;
    }

    /** The editor opens on a picture from a conversation; each tool changes it, undo steps back, Done saves. */
    @Test
    public void editorToolsChangeThePictureUndoStepsBackAndTheResultSaves() throws Throwable {
        Phone.grantAll();
        // The overlay tool later picks this picture from the gallery.
        galleryHolds(Color.GREEN, Color.BLUE);
        activity = Phone.start().get();
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // A gradient where red = 2x, green = 2y and blue = 64. At i = 5460, x = 60 and y = 45, so
        // the centre pixel starts as rgb(120, 90, 64).
        for (int i = 0; i < 120 * 90; i++) {
            bitmap.setPixel(i % 120, i / 120, Color.rgb(i % 120 * 2, i / 120 * 2, 64));
        }
        Attachment photo = picture(bitmap);
        FragmentComposeMessage compose = openEditor(photo);

        Bitmap b = changes(() -> click(R.id.filter_black_and_white));
        // At the centre, red and blue start unequal (120 and 64), so equal channels show the
        // black-and-white filter took effect.
        assertEquals(Color.red(b.getPixel(60, 45)), Color.blue(b.getPixel(60, 45)));
        changes(() -> click(R.id.filter_mars));
        click(R.id.editor_done);

        click(R.id.editor_adjust);
        int before = canvas.getBitmap().getPixel(60, 45);
        b = changes(() -> slide(R.id.editor_tools_brightness, 0.75f));
        // Green is compared with the centre pixel read just before the brightness slide.
        assertTrue(Color.green(b.getPixel(60, 45)) > Color.green(before));
        changes(() -> slide(R.id.editor_tools_contrast, 0.2f));
        b = changes(() -> slide(R.id.editor_tools_saturation, 0));
        // At zero saturation, red equals green at the centre, where they started as 120 and 90.
        assertEquals(Color.red(b.getPixel(60, 45)), Color.green(b.getPixel(60, 45)));
        b = changes(() -> slide(R.id.editor_tools_red, 1));
        assertTrue(Color.red(b.getPixel(60, 45)) > Color.green(b.getPixel(60, 45)));
        changes(() -> slide(R.id.editor_tools_green, 0.9f));
        changes(() -> slide(R.id.editor_tools_blue, 0.1f));
        Bitmap beforeBlur = canvas.getBitmap();
        changes(() -> slide(R.id.editor_tools_blur, 1));
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_undo);
        // Undo restores exactly the bitmap that existed before the blur, pixel for pixel.
        assertTrue(canvas.getBitmap().sameAs(beforeBlur));
        click(R.id.editor_tools_tilt_shift);
        slide(R.id.options_tiltshift_amount, 1);
        slide(R.id.options_tiltshift_saturation, 0);
        Preferences preferences = new Preferences(activity);
        // Expected stored values after touching the amount bar at its top and the saturation bar
        // at its bottom.
        assertEquals(Arrays.asList(100, 25, 59), Arrays.asList(preferences.getTiltShiftLevel(),
                preferences.getTiltShiftSaturation(), preferences.getTiltShiftMode()));
        // Cancel leaves tilt-shift without a change to the canvas, which is why no changes call
        // wraps it.
        click(R.id.editor_cancel);

        click(R.id.editor_edit);
        click(R.id.editor_tools_paintbrush);
        b = changes(() -> drag(20, 45, 100, 45));
        // The stroke runs along row 45 through the centre, so the centre pixel is exactly the
        // brush colour.
        assertEquals(preferences.getPaintBrushColor(), b.getPixel(60, 45));
        click(R.id.editor_done);
        click(R.id.editor_tools_eraser);
        // The stroke starts inside the picture and ends past its 120-pixel width, near the top
        // rows.
        b = changes(() -> drag(3, 2, 150, 2));
        assertEquals(0, Color.alpha(b.getPixel(60, 1)));
        click(R.id.editor_done);
        b = changes(() -> click(R.id.editor_tools_trim));
        // Trim keeps the width at 120 and reduces the height.
        assertTrue(b.getWidth() == 120 && b.getHeight() < 90);
        click(R.id.editor_tools_paint_bucket);
        // Equal start and end make a tap at (60, 40).
        b = changes(() -> drag(60, 40, 60, 40));
        assertEquals(preferences.getFillColor(), b.getPixel(60, 40));
        click(R.id.editor_done);
        click(R.id.editor_tools_magic_wand);
        b = changes(() -> drag(60, 40, 60, 40));
        assertEquals(0, Color.alpha(b.getPixel(60, 40)));
        click(R.id.editor_done);
        click(R.id.editor_tools_text);
        changes(() -> {
            // The tap places the text and the typing fills it; both run inside one changes call.
            drag(60, 60, 60, 60);
            type("Hello");
        });
        click(R.id.editor_done);
        click(R.id.editor_tools_meme);
        changes(() -> type("top"));
        click(R.id.editor_done);
        click(R.id.editor_tools_news);
        changes(() -> type("Headline"));
        click(R.id.editor_done);
        click(R.id.editor_tools_overlay);
        changes(this::pickFromGallery);
        click(R.id.editor_done);
        click(R.id.editor_tools_rotate);
        changes(() -> click(R.id.editor_rotate_right));
        click(R.id.editor_done);
        int height = canvas.getBitmap().getHeight();
        click(R.id.editor_tools_crop);
        // Dragging from the top-left corner reduces the height, which is checked after Done.
        changes(() -> drag(0, 0, 30, 20));
        click(R.id.editor_done);
        assertTrue(canvas.getBitmap().getHeight() < height);

        click(R.id.editor_layout);
        height = canvas.getBitmap().getHeight();
        changes(() -> click(R.id.editor_layout_one));
        click(R.id.editor_done);
        // The first layout doubles the picture's height.
        assertEquals(2 * height, canvas.getBitmap().getHeight());
        click(R.id.editor_border);
        Bitmap beforeBorder = canvas.getBitmap();
        changes(() -> click(R.id.filter_time));
        click(R.id.editor_done);
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_undo);
        // Undo after Done removes the whole border, giving back the bitmap taken before it.
        assertTrue(canvas.getBitmap().sameAs(beforeBorder));
        changes(() -> click(R.id.filter_heart));
        click(R.id.editor_done);

        Bitmap result = canvas.getBitmap();
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_save);
        // Saving writes exactly one file to the app's external pictures directory.
        assertEquals(1, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_done);
        // Waits until the compose fragment no longer shows the editor.
        Phone.waitFor(() -> compose.getVisibleFragment() == null);
        AttachmentList strip = ((AttachmentUploadLayout) activity.findViewById(R.id.compose_attachments)).getAttachments();
        // The edited picture replaces the attachment in place, keeping its location.
        assertEquals(photo.getLocation(), strip.getAttachment(0).getLocation());
        // The attachment's file decodes to the same pixels as the final canvas.
        assertTrue(BitmapFactory.decodeFile(AttachmentHelper.getFile(activity, photo).getPath()).sameAs(result));
    }

    /** Picks the gallery's picture for a wallpaper, zooms in on its right half with a double tap there, sets it. */
    private void pickAdjustAndSetWallpaper() {
        pickFromGallery();
        Phone.waitFor(() -> activity.findViewById(R.id.wallpaper_adjuster_set) != null);
        View adjuster = activity.findViewById(R.id.wallpaper_adjuster_view);
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Down times are time, time, time+100, time+100 (i / 2 is integer division); event
            // times step by 50 ms. So the second tap starts 100 ms after the first. x at 80% of
            // the width lands on the picture's right half.
            adjuster.dispatchTouchEvent(MotionEvent.obtain(time + i / 2 * 100, time + i * 50, actions[i],
                    adjuster.getWidth() * 0.8f, adjuster.getHeight() / 2f, 0));
        }
        // Gives the zoom one second of looper time to finish before the set button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.wallpaper_adjuster_set);
    }

    /** The colour in the middle of the wallpaper behind the conversation with Ann, opened anew. */
    private int wallpaperBehindConversation() {
        activity.showThread(Contacts.getQuickContact(activity, "+12025550101"));
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        ImageView wallpaper = activity.getVisibleFragment().getView().findViewById(R.id.compose_wallpaper);
        assertEquals(View.VISIBLE, wallpaper.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) wallpaper.getDrawable()).getBitmap();
        // The centre pixel of the wallpaper's bitmap, not of the screen.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A picture smaller than the checkerboard's twenty squares draws: each square is a fraction of a pixel. */
    @Test
    public void smallPictureDraws() throws Throwable {
        Phone.grantAll();
        activity = Phone.start().get();
        // 12 by 12 pixels, smaller than the twenty squares per side the checkerboard draws.
        openEditor(picture(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888)));
        Bitmap screen = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // The board's loops must advance by fractions of a pixel, or the draw never ends.
        canvas.draw(new Canvas(screen));
    }

    /** A wallpaper picked, adjusted and set, as the default and for one contact, shows behind the conversation. */
    @Test
    public void wallpaperSetAsDefaultAndForAContactShowsBehindTheConversation() throws Throwable {
        Phone.grantAll();
        // setupContentProvider returns the created provider, so Ann's row is added to the same
        // instance the app will query.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).add(7, "Ann Lee", "+12025550101");
        // An all-blue picture, so any zoom or crop still gives blue at the centre.
        galleryHolds(Color.BLUE, Color.BLUE);
        activity = Phone.start().get();
        click(R.id.drawer_settings);
        click(R.id.settings_default_wallpaper);
        pickAdjustAndSetWallpaper();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);
        // The stored background location is a path relative to the app's files directory.
        assertTrue(new File(activity.getFilesDir(), new Preferences(activity).getBackgroundLocation()).exists());
        assertTrue(near(Color.BLUE, wallpaperBehindConversation()));

        // Ann's own: red on the left, green on the right; double-tapped on the right, its middle is green.
        galleryHolds(Color.RED, Color.GREEN);
        // The conversation header opens Ann's contact page.
        click(R.id.compose_header);
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        click(R.id.contact_page_wallpaper);
        pickAdjustAndSetWallpaper();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        assertTrue(near(Color.GREEN, wallpaperBehindConversation()));
    }

    /** The text tool's undo lists: undo takes off the last entry even when an earlier one equals it. */
    @Test
    public void undoListStepsBackFromTheLastEntry() {
        UndoableArrayList<Integer> justification = new UndoableArrayList<>();
        // The list is [1, 2, 1], so the first and last entries are equal.
        justification.addAll(Arrays.asList(1, 2, 1));
        // Takes off the final 1, not the first one, leaving [1, 2].
        assertTrue(justification.undo());
        assertEquals(Arrays.asList(1, 2), justification);
        assertTrue(justification.redo());
        // After redo restores [1, 2, 1], replaceTop swaps the final 1 for 3.
        justification.replaceTop(3);
        assertEquals(Arrays.asList(1, 2, 3), justification);
    }

    /** The adjust sliders' units as FilterBuilder takes them, and the curves and gamma the presets rest on. */
    @Test
    public void filterUnitsCurvesAndGamma() {
        Context context = Phone.app();
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(Color.rgb(100, 150, 200));
        // Brightness 0.5 adds 50 to each channel: 100, 150 and 200 become 150, 200 and 250.
        assertTrue(near(Color.rgb(150, 200, 250), new FilterBuilder(context, pixel).addBrightness(0.5f).apply().getPixel(0, 0)));
        // Consistent with doubling the distance from 127: 150 becomes 173, 100 becomes 73, and 200
        // would be 273, so it is clipped to 255.
        assertTrue(near(Color.rgb(73, 173, 255), new FilterBuilder(context, pixel).addContrast(1).apply().getPixel(0, 0)));
        // adjustRed(75) raises red from 100 to 150 and leaves green and blue as they were.
        assertTrue(near(Color.rgb(150, 150, 200), new FilterBuilder(context, pixel).adjustRed(75).apply().getPixel(0, 0)));
        int grey = new FilterBuilder(context, pixel).addSaturation(0).apply().getPixel(0, 0);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        float[] line = {0, 255};
        // The arguments are input and output points for red, green and blue in turn. Red {0, 255}
        // to {255, 0} is inverted, so 100 becomes 155. Green is the identity, so it stays 150.
        // Blue's points map 200 to 100.
        int curved = new FilterBuilder(context, pixel).addChangeCurves(line, new float[]{255, 0}, line, line,
                new float[]{0, 200, 255}, new float[]{0, 100, 255}).apply().getPixel(0, 0);
        assertTrue(near(Color.rgb(155, 150, 100), curved));
        GammaFilter gamma = new GammaFilter();
        gamma.setGamma(2);
        // Gamma 2 gives 255 × (64 / 255)^(1/2), about 127.8, which rounds to 0x80 = 128 in each
        // channel.
        assertEquals(0xff808080, gamma.filter(new int[]{0xff404040}, 1, 1)[0]);
    }
}
