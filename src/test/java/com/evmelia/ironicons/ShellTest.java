/*
 * Robolectric tests that drive MainActivity through onboarding, the drawer, the in-app banner,
 * incoming intents, text-selection popups, search, theme and volume keys, and layout inflation.
 * Most tests write Preferences or stored messages first, call Phone.grantAll, start the activity
 * with Phone.start, then poll with Phone.waitFor until the expected fragment is visible, because
 * page changes are not applied synchronously. The private helpers read stored messages, advance
 * the drawer animation, locate the banner, search view trees and popup windows, and simulate a
 * long press. Native graphics mode makes bitmaps hold real pixels, so the drawer photo's colour
 * can be checked.
 */
package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** The shell: onboarding, the drawer, the banner, the intents, the popups, search, the layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {
    /** The phone's own SMS store, as its telephony provider serves it: one received, one sent. */
    public static class PhoneSms extends Phone.ReadOnlyProvider {
        /**
         * Returns the same two rows for any uri, projection, selection or order, so whatever query
         * the import runs sees exactly these messages.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Column names follow the platform's SMS table; type 1 is a received message and type
            // 2 a sent one, status -1 means no delivery status, and read 1 marks both as already
            // read.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "date", "body", "status", "read", "type"});
            cursor.addRow(new Object[]{1, "+15550100", 1000L, "Old hello", -1, 1, 1});
            cursor.addRow(new Object[]{2, "+15550100", 2000L, "Old reply", -1, 1, 2});
            return cursor;
        }
    }

    /**
     * Walks every row of the thread store, decodes each through MessageLoader and stops at the
     * first whose body equals the given text; an empty store or no match gives false.
     */
    private static boolean saved(String body) {
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (body.equals(MessageLoader.load(Phone.app(), cursor).getBody())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes a 64×64 image of one solid colour as PNG, which is lossless, so any pixel read back
     * after decoding still equals the colour passed in.
     */
    private static void writePicture(File file, int color) throws IOException {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The permissions screen asks for the SMS role, then the permissions; it restarts and the phone's SMS are imported. */
    @Test
    public void onboardingRestartsAndImportsSms() {
        // Registers PhoneSms under the "sms" authority, so the import after onboarding reads its
        // two fixed rows.
        Robolectric.setupContentProvider(PhoneSms.class, "sms");
        // Permissions are deliberately not granted here, so the activity opens on the permissions
        // gate instead of the thread list.
        ActivityController<MainActivity> gate = Phone.start();
        // The gate holds the user: no drawer, no search.
        DrawerLayout drawer = gate.get().findViewById(R.id.drawer_layout);
        // Pressing home on the gate must not open the drawer; slide gives a pending drawer
        // animation time to finish before the state is checked.
        shadowOf(gate.get()).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(null, shadowOf(gate.get()).getOptionsMenu().findItem(R.id.action_search));
        // Without the SMS role the first click asks for the role, not the permissions; the started
        // intent's action shows which request was made.
        gate.get().findViewById(R.id.grant_permissions).performClick();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE,
                shadowOf(gate.get()).getNextStartedActivityForResult().intent.getAction());
        shadowOf(Phone.app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        // Pausing and resuming makes the activity check its state again, so the next click sees
        // the role is held and asks for the runtime permissions instead.
        gate.pause().resume();
        gate.get().findViewById(R.id.grant_permissions).performClick();
        assertTrue(Arrays.asList(shadowOf(gate.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_SMS));
        Phone.grantAll();
        // Once everything is granted, resuming finishes the gate and starts a fresh activity; that
        // restart intent is then built into a new MainActivity.
        gate.pause().resume();
        assertTrue(gate.get().isFinishing());
        Intent restart = shadowOf(gate.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Phone.waitFor(() -> main.getVisibleFragment() instanceof FragmentThreads);
        // Runs the pending background work, which performs the import from the PhoneSms provider,
        // before the store is checked for both bodies.
        Phone.runJob(5);
        assertTrue(saved("Old hello"));
        assertTrue(saved("Old reply"));
    }

    /** Lets the drawer slide to its end, as frames drawn over 0.8 s would. */
    private static void slide(DrawerLayout drawer) {
        // 40 steps of 20 ms add up to 800 ms; computeScroll is called after each step because no
        // frames are drawn to advance the drawer's settle animation.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** The drawer shows the profile's name and photo, refreshes them, and opens its pages. */
    @Test
    public void drawerShowsProfile() throws Exception {
        // Name, number and photo are written before the activity starts, so the drawer header is
        // filled from them when it is created.
        Phone.grantAll();
        Preferences preferences = new Preferences(Phone.app());
        preferences.setName("Ann Self");
        preferences.setPhoneCode(1);
        preferences.setNumber(5550199L);
        writePicture(new File(Phone.app().getFilesDir(), "profile.jpeg"), Color.RED);
        MainActivity activity = Phone.start().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        TextView name = activity.findViewById(R.id.drawer_name);
        assertEquals("Ann Self", name.getText().toString());
        Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.drawer_photo)).getDrawable()).getBitmap();
        // The centre pixel is used because it is far from any edge where scaling could blend
        // colours; it stays red only if the stored file was decoded and shown.
        assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        preferences.setName("Ann Renamed");
        // addDataToDrawer reads Preferences again, so the header text changes without restarting
        // the activity.
        activity.addDataToDrawer();
        assertEquals("Ann Renamed", name.getText().toString());
        // While the drawer is open, back closes it instead of finishing the activity.
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // Each drawer entry opens its own page; the final back pops the store and returns to
        // settings, so these pages are kept on a back stack.
        activity.findViewById(R.id.drawer_header).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentProfile);
        activity.findViewById(R.id.drawer_settings).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);
        activity.findViewById(R.id.drawer_store).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentStore);
        activity.onBackPressed();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);
    }

    /**
     * Returns null when the banner view is absent or hidden, so callers can poll for it with
     * waitFor and compare the result with null.
     */
    private static View banner(MainActivity activity) {
        View body = activity.getWindow().getDecorView().findViewById(R.id.notification_toolbar_body);
        return body != null && body.isShown() ? body : null;
    }

    /** A new message, while another page shows, gets the banner once instead of a notification; a tap opens its thread. */
    @Test
    public void bannerForNewMessage() {
        Phone.grantAll();
        MainActivity activity = Phone.start().get();
        // Settings is shown so that the incoming message does not belong to the visible page and
        // therefore qualifies for the banner.
        activity.findViewById(R.id.drawer_settings).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);
        Phone.receiveSms("+15550100", "Are you there?");
        Phone.waitFor(() -> banner(activity) != null);
        assertTrue(((TextView) banner(activity)).getText().toString().contains("Are you there?"));
        // While the banner shows the message, no system notification is posted for it.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        ((View) banner(activity).getParent()).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        // One second of idle lets the banner hide, since the thread now on screen already shows
        // the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, banner(activity));
        // Another page reporting the same message shows no second banner.
        MessageContainer message = MessageLoader.loadWithId(activity,
                activity.getVisibleFragment().getArguments().getLong(Constants.SCROLL_TO_ID));
        DatabaseObserver.getInstance().newMessage(message.getId(), message.getContactList());
        assertEquals(null, banner(activity));
        // The conversation on screen shows its own next message only as a bubble; another sender's brings the banner.
        RecyclerView bubbles = activity.getVisibleFragment().getView().findViewById(R.id.compose_listview);
        // The current bubble count is captured so the wait below can tell when exactly one new
        // message has been added.
        int shown = bubbles.getAdapter().getItemCount();
        Phone.receiveSms("+15550100", "Still there?");
        Phone.waitFor(() -> bubbles.getAdapter().getItemCount() == shown + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, banner(activity));
        // A sender other than the open conversation's number brings the banner back even though a
        // thread is on screen.
        Phone.receiveSms("+15550111", "Me too");
        Phone.waitFor(() -> banner(activity) != null);
        // Dismissing the banner marks its message read.
        activity.getWindow().getDecorView().findViewById(R.id.notification_dismiss).performClick();
        // Read status 1 means read, the same value PhoneSms uses for its rows.
        assertEquals(1, AttachmentsTest.lastMessages(1).get(0).getReadStatus());
    }

    /** Each intent sent to MainActivity, the launcher's and share sheet's shortcuts among them, opens its page. */
    @Test
    public void intentsOpenTheirPages() throws Exception {
        Phone.grantAll();
        Context app = Phone.app();
        Preferences preferences = new Preferences(app);
        // A phone code and number are set so Contacts.getSelf can act as the sender of the message
        // saved below.
        preferences.setPhoneCode(1);
        preferences.setNumber(5550199L);
        MessageContainer sent = new MessageContainer();
        sent.setSender(Contacts.getSelf(app));
        sent.setContactList(new ContactList(Contacts.getQuickContact(app, "+15550100")));
        sent.setBody("See https://example.com/a");
        sent.setMailbox(6);
        sent.setDate(System.currentTimeMillis());
        // A saved outgoing message gives the app a recent conversation for which it publishes
        // shortcuts.
        assertTrue(MessageHelper.save(app, sent, false));
        ActivityController<MainActivity> controller = Phone.start();
        // Waits for two dynamic shortcuts; the one with no categories is the launcher shortcut,
        // the one with categories is the share target, whose id is later sent as
        // EXTRA_SHORTCUT_ID.
        Phone.waitFor(() -> ShortcutManagerCompat.getDynamicShortcuts(app).size() == 2);
        Intent launcher = null;
        String share = null;
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(app)) {
            if (shortcut.getCategories() == null) {
                launcher = shortcut.getIntent();
            } else {
                share = shortcut.getId();
            }
        }
        File picture = new File(app.getCacheDir(), "seen.png");
        writePicture(picture, Color.BLUE);
        // Each row pairs an intent with the fragment class that must be visible after it arrives;
        // the same text shared with the share shortcut id goes straight to compose instead of the
        // contact chooser.
        Object[][] cases = {
                {launcher, FragmentComposeMessage.class},
                {new Intent(Constants.ACTION_VIEW_CONTACTS).putExtra(Constants.CONTACTS_LIST_STRING,
                        "Ann 2 <+1 5550100>;Bob <bob@example.com>;"), FragmentComposeMessage.class},
                {new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look"),
                        FragmentChooseContacts.class},
                {new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look")
                        .putExtra(Intent.EXTRA_SHORTCUT_ID, share), FragmentComposeMessage.class},
                {new Intent(Constants.ACTION_VIEW_THREAD).putExtra(Constants.CONTACT_LIST, sent.getContactList()),
                        FragmentComposeMessage.class},
                {new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100")), FragmentComposeMessage.class},
                {new Intent(Constants.ACTION_SETTINGS), FragmentSettings.class},
                {new Intent(Constants.ACTION_STORE), FragmentStore.class},
                {new Intent(Constants.ACTION_ADD_IRONICONS), FragmentPictureSelector.class},
                {new Intent(Constants.ACTION_VIEW_ATTACHMENT).putExtra(Constants.ATTACHMENT,
                        AttachmentParser.parseAttachment(app, Uri.fromFile(picture))), FragmentViewer.class},
                {new Intent(Constants.ACTION_REGISTRATION), FragmentVerification.class},
        };
        for (Object[] c : cases) {
            Intent intent = (Intent) c[0];
            // All intents go to the one running activity through newIntent, so each case also
            // checks that a page already on screen gets replaced.
            controller.newIntent(intent);
            Phone.waitFor(() -> ((Class<?>) c[1]).isInstance(controller.get().getVisibleFragment()));
            Bundle page = controller.get().getVisibleFragment().getArguments();
            // For compose pages, the recipients must equal the intent's contact string exactly;
            // without one they are the saved conversation's single contact, which has no name and
            // formats as " <+1 5550100>;" using phone code 1.
            if (c[1] == FragmentComposeMessage.class) {
                String asked = intent.getStringExtra(Constants.CONTACTS_LIST_STRING);
                assertEquals(asked != null ? asked : " <+1 5550100>;",
                        page.<ContactList>getParcelable(Constants.CONTACT_LIST).composeRecipients(app));
                // The compose text must equal the intent's EXTRA_TEXT; intents without text expect
                // null, the shared ones "Look".
                assertEquals(intent.getStringExtra(Intent.EXTRA_TEXT), page.getString(Constants.COMPOSE_DATA));
            }
        }
    }

    /** Selected message text gets the lookup popup (copy, maps); selected compose text the style popup (bold). */
    @Test
    public void selectionPopups() {
        Phone.grantAll();
        Phone.receiveSms("+15550100", "Meet at Central Park");
        MainActivity activity = Phone.start().get();
        // Opens the thread with the number the SMS was received from, so the received message
        // appears as a bubble in its list.
        activity.showThread(new ContactList(Contacts.getQuickContact(activity, "+15550100")), -1);
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        RecyclerView messages = activity.getVisibleFragment().getView().findViewById(R.id.compose_listview);
        Phone.waitFor(() -> find(messages, "Meet at Central Park") != null);
        BodyTextView body = find(messages, "Meet at Central Park");
        // A long press at the middle of the bubble selects the word under the finger, which is
        // "Central" in this layout.
        longPress(body);
        assertEquals("Central", body.getText().subSequence(body.getSelectionStart(), body.getSelectionEnd()).toString());
        popupButton(R.id.selected_copy).performClick();
        ClipboardManager clipboard = Phone.app().getSystemService(ClipboardManager.class);
        assertEquals("Central", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A selection dragged backwards, its start after its end, copies the same words.
        longPress(body);
        // Start 12 and end 5 cover indices 5 to 11 of "Meet at Central Park", that is "at Cent";
        // copying must order the two ends itself.
        Selection.setSelection((Spannable) body.getText(), 12, 5);
        popupButton(R.id.selected_copy).performClick();
        assertEquals("at Cent", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Maps without the maps app: any app that shows places takes the query.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Central"));
        ResolveInfo places = new ResolveInfo();
        places.activityInfo = new ActivityInfo();
        places.activityInfo.packageName = "org.example.places";
        places.activityInfo.name = "org.example.places.Map";
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(geo, places);
        shadowOf(Phone.app()).checkActivities(true);
        longPress(body);
        popupButton(R.id.selected_google_maps).performClick();
        // Only the data is compared, so the place query is checked without depending on which
        // component was chosen.
        assertEquals(geo.getData(), shadowOf(activity).getNextStartedActivity().getData());

        MessageEditText compose = activity.findViewById(R.id.compose_text);
        compose.setText("make this bold");
        // Indices 10 to 14 of "make this bold" are "bold", which the bold button wraps in [b] and
        // [/b] tags.
        compose.setSelection(10, 14);
        longPress(compose);
        popupButton(R.id.style_bold).performClick();
        assertEquals("make this [b]bold[/b]", compose.getText().toString());
        compose.setText("copy this back");
        longPress(compose);
        // The selection is set after the long press and runs backwards, 14 to 10, which is "back";
        // the style popup's copy must order its ends too.
        compose.setSelection(14, 10);
        popupButton(R.id.style_copy).performClick();
        assertEquals("back", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting part of a tag takes the whole pair, and what it encloses, out of the text.
        compose.setText(IroniconsHelper.parseMessage(activity, "so [b]hi[/b]", compose.getTextSize(), 1f));
        compose.getText().delete(3, 5);
        assertEquals("so ", compose.getText().toString());
    }

    /** The text view under root that shows this text. */
    private static BodyTextView find(View root, String text) {
        // Depth-first search in child order: the first matching BodyTextView is returned, or null
        // if the subtree has none.
        if (root instanceof BodyTextView && ((BodyTextView) root).getText().toString().equals(text)) {
            return (BodyTextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            BodyTextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view with this id in a popup window on the screen. */
    private static View popupButton(int id) {
        // Searches every window's root view, popups included, and returns the first shown view
        // with the id; the error message names the resource entry so a failure says which button
        // was missing.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        throw new AssertionError("no popup shows " + Phone.app().getResources().getResourceEntryName(id));
    }

    /** A finger held on the view's middle until the long press fires, then lifted. */
    private static void longPress(View view) {
        // Both events use time 0 and the view's centre; the one-second idle after the down event
        // runs past the long-press timeout, so the long press fires before the up.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.dispatchTouchEvent(event);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The search box in the action bar keeps what the user types as the search page opens over the list. */
    @Test
    public void searchBoxKeepsTyping() {
        Phone.grantAll();
        MainActivity activity = Phone.start().get();
        // The search action view is looked up again on each pass, because the search page opening
        // can rebuild the menu; each pass checks that the previous query survived, e.g. "n" must
        // still be in the box before "no" is typed.
        shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).expandActionView();
        for (String typed : new String[]{"n", "no", "noo", "noon"}) {
            SearchView box = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
            assertEquals(typed.substring(0, typed.length() - 1), box.getQuery().toString());
            box.setQuery(typed, false);
            Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSearch);
        }
        // After all four steps the search page's term is the full "noon".
        assertEquals("noon", ((FragmentSearch) activity.getVisibleFragment()).getSearchTerm());
    }

    /** The app starts in the theme Preferences holds; the volume keys change the text size only where asked. */
    @Test
    public void themeAndVolumeKeysFollowPreferences() {
        Phone.grantAll();
        Preferences preferences = new Preferences(Phone.app());
        // Stored before the activity starts; the assertion below ties theme value 7 to the red
        // theme.
        preferences.setTheme(7);
        MainActivity activity = Phone.start().get();
        assertEquals(R.style.Ironicons_Theme_Red, activity.getThemeResId());
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // With the setting on, volume up is consumed (true) and raises the font offset to 1.1.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(1.1f, preferences.getFontOffset(), 0.001f);
        preferences.setVolumeKeysChangeFont(false);
        // With the setting off, the key is not consumed (false), so the system handles the volume
        // and the offset stays at 1.1.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(1.1f, preferences.getFontOffset(), 0.001f);
    }

    /** Every layout of the app inflates in its theme without a missing resource. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Phone.grantAll();
        MainActivity activity = Phone.start().get();
        StringBuilder failed = new StringBuilder();
        // Lists the source layout folder relative to the test's working directory, strips ".xml"
        // and finds the matching R.layout field by reflection.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.substring(0, file.length() - ".xml".length());
            try {
                // Each layout is attached to a new FrameLayout so it gets parent layout params;
                // runtime failures are collected instead of thrown, so one run reports every
                // broken layout at once.
                activity.getLayoutInflater().inflate(R.layout.class.getField(name).getInt(null),
                        new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                failed.append(name).append(": ").append(e).append('\n');
            }
        }
        // An empty string means every layout inflated.
        assertEquals("", failed.toString());
    }
}
