package com.evmelia.ironicons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Contacts: choosing recipients, the contact page and the contact photo, on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
    /**
     * The phone's contacts provider, as far as the app asks it: one raw contact per contact, its
     * rows in "data", the phone lookup, raw contacts, the starred flag and the photo.
     */
    public static class FakeContacts extends Phone.ReadOnlyProvider {
        /**
         * Created in onCreate, so it exists only after the provider is built; tests insert into it
         * and read from it directly as well as through the app.
         */
        SQLiteDatabase db;
        /**
         * Incremented for each query on a three-segment contacts path, which this fake treats as a
         * photo lookup; contactPhotoCachedPerContact compares it before and after a second decode.
         */
        int photoQueries;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so every provider instance, and thus every
            // test, starts from empty tables.
            db = SQLiteDatabase.create(null);
            // Columns that belong to the contact as a whole; starred and times_contacted default
            // to 0 unless a row sets them.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                    + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
            // Typed rows of any kind, each linked to its contact by raw_contact_id; data15 is a
            // BLOB so photo bytes can be stored, and the autoincrement id is what insert returns.
            db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                    + " mimetype TEXT, is_super_primary INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                    + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data15 BLOB)");
            // Each data row joined with its contact's name, lookup key and starred flag, so a
            // query on "data" returns those contact columns beside the row's own.
            db.execSQL("CREATE VIEW data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name,"
                    + " c.lookup, c.starred, c.times_contacted FROM data_rows d JOIN contacts c ON c._id=d.raw_contact_id");
            // Each contact's raw contact has the same id as the contact, so raw_contact_id and
            // contact_id are interchangeable in this fake.
            db.execSQL("CREATE VIEW raw_contacts AS SELECT _id, _id AS contact_id FROM contacts");
            return true;
        }

        /**
         * Inserts the contact with lookup "key" + id, then a mobile phone row and a structured
         * name row. For example, add(1, "Ann", "Lee", ...) stores display name "Ann Lee" and
         * lookup "key1".
         */
        void add(long id, String given, String family, String number, boolean starred) {
            String name = given + " " + family;
            db.execSQL("INSERT INTO contacts (_id, display_name, lookup, starred) VALUES (?, ?, ?, ?)",
                    new Object[]{id, name, "key" + id, starred ? 1 : 0});
            db.execSQL("INSERT INTO data_rows (raw_contact_id, mimetype, data1, data2) VALUES (?, ?, ?, ?)",
                    new Object[]{id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, CommonDataKinds.Phone.TYPE_MOBILE});
            db.execSQL("INSERT INTO data_rows (raw_contact_id, mimetype, data1, data2, data3) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, given, family});
        }

        /**
         * Gets the column from the contact's first data row of that mimetype, or null if there is
         * none. The column name is put into the SQL text, so it must be a column of the data view;
         * "starred" works because the view carries it from the contact.
         */
        String value(long contactId, String mimetype, String column) {
            try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM data WHERE contact_id=? AND mimetype=?",
                    new String[]{String.valueOf(contactId), mimetype})) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        /**
         * Chooses the table or subquery from the first path segment; paths it does not handle
         * return null instead of a cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            String table = path.get(0);
            // Phone lookup compares the path's number, reduced to digits, with the stored number
            // with '+' removed, and needs an exact match. For example, "+1 (202) 555-0101" becomes
            // 12025550101, which matches "+12025550101".
            if (table.equals("phone_lookup")) {
                table = "(SELECT contact_id AS _id, display_name, lookup FROM data WHERE mimetype='"
                        + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND replace(data1, '+', '')='"
                        + path.get(1).replaceAll("[^0-9]", "") + "')";
            } else if (table.equals("contacts") && path.size() == 3) {
                photoQueries++;
                table = "data";
                selection = "contact_id=" + Long.parseLong(path.get(1)) + " AND mimetype='"
                        + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
            } else if (path.size() > 1 || !table.matches("data|raw_contacts|contacts")) {
                return null;
            }
            // Projection, selection, arguments and sort order go to SQLite unchanged, and the
            // table may be the phone-lookup subquery built above.
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert goes into data_rows whatever the URI, and the returned URI ends with
            // the new row id.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data_rows", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // On a contacts URI only the starred value is copied into the update; any other values
            // given are dropped.
            if (uri.getPathSegments().get(0).equals("contacts")) {
                ContentValues starred = new ContentValues();
                starred.put("starred", values.getAsInteger("starred"));
                return db.update("contacts", starred, selection, args);
            }
            // Any other URI updates data_rows using the caller's own selection and arguments.
            return db.update("data_rows", values, selection, args);
        }
    }

    /** The phone's media store: the picture, if any, in its external images, and no thumbnails. */
    public static class FakeMedia extends Phone.ReadOnlyProvider {
        /**
         * Null until a test sets it, and while null the media store lists no pictures.
         */
        File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are exactly the projection the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the exact external images URI returns the picture; thumbnail and other URIs get
            // an empty cursor.
            if (picture != null && uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                // Holds one value per media column the picker may ask for. DATE_ADDED is in
                // seconds, and SIZE is the file's current length.
                Map<String, Object> row = Map.of(MediaStore.Images.Media._ID, 1, MediaStore.Images.Media.DATA,
                        picture.getPath(), MediaStore.Images.Media.ORIENTATION, 0,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera", MediaStore.Images.Media.BUCKET_ID, 7,
                        MediaStore.Images.Media.MIME_TYPE, "image/jpeg",
                        MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000,
                        MediaStore.Images.Media.SIZE, picture.length());
                // Fills the row in projection order; a requested column missing from the map gets
                // null.
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return cursor;
        }
    }

    /**
     * Mimetype of the app's own data rows for a contact. The tests read its columns to check the
     * ringtone (data1), LED colour (data3), block state (data4), signature (data5), vibration
     * (data7) and wallpaper (data8).
     */
    private static final String IRONICONS = "vnd.android.cursor.dir/ironicons";
    private FakeContacts contacts;
    private FakeMedia media;

    @Before
    public void setUp() {
        Phone.grantAll();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Built under the contacts authority, so the app's ContactsContract queries reach this
        // fake; create runs onCreate, which must happen before add below.
        contacts = Robolectric.buildContentProvider(FakeContacts.class).create(info).get();
        ProviderInfo mediaInfo = new ProviderInfo();
        mediaInfo.authority = MediaStore.AUTHORITY;
        // Built under the media store authority, so the gallery's queries reach FakeMedia.
        media = Robolectric.buildContentProvider(FakeMedia.class).create(mediaInfo).get();
        // Only Ann is starred, so the chooser's favourites grid has exactly one item, and it is
        // Ann.
        contacts.add(1, "Ann", "Lee", "+12025550101", true);
        contacts.add(2, "Bob", "Adams", "+12025550102", false);
        contacts.add(3, "Cid", "Zane", "+12025550103", false);
    }

    private static void click(AdapterView<?> list, int position) {
        // Gets a fresh view from the adapter instead of a laid-out child, so a position works even
        // if it is not on screen; the position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int chips(ContactEditText edit) {
        // Each chosen recipient is a ContactSpan in the text, so the span count across the whole
        // text is the number of chips.
        return edit.getText().getSpans(0, edit.length(), ContactSpan.class).length;
    }

    private static FragmentChooseContacts openChooser(MainActivity activity) {
        activity.findViewById(R.id.threads_compose_button).performClick();
        // Waits for the chooser's inner page as well, because the favourites grid and the contacts
        // list are inside it.
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentChooseContacts
                && activity.getVisibleFragment().getVisibleFragment() != null);
        return (FragmentChooseContacts) activity.getVisibleFragment();
    }

    /**
     * Polls until the fragment has a view that holds the id, because pages inflate after the
     * fragment becomes visible.
     */
    private static <T extends View> T waitForView(Fragment fragment, int id) {
        Phone.waitFor(() -> fragment.getView() != null && fragment.getView().findViewById(id) != null);
        return fragment.getView().findViewById(id);
    }

    private static Dialog dialog() {
        // Does not wait, so it is called right after the click that shows the dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String firstNames(ContactsAdapter adapter) {
        // For example, contacts in first-name order give "Ann Bob Cid"; the trailing space is
        // trimmed.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i).getFirstName()).append(' ');
        }
        return names.toString().trim();
    }

    /** Numbers in any form, addresses and codes become their kind of contact, matched with the
     *  address book; names stored beside numbers stay with their own number. */
    @Test
    public void numbersAddressesAndStoredNamesParse() {
        Contacts book = Contacts.getInstance(Phone.app());
        // A formatted number still reaches Ann through the fake's digit-only phone lookup.
        Contact ann = book.getContact(Phone.app(), "(202) 555-0101");
        assertTrue(ann instanceof ContactPhone);
        assertEquals("Ann Lee", ann.getName());
        assertEquals(1, ann.getContactId());
        assertTrue(book.getContact(Phone.app(), "zed@example.com") instanceof ContactEmail);
        assertTrue(book.getContact(Phone.app(), "Bank") instanceof ContactCode);
        // A list that holds the empty contact comes back whole from a parcel.
        ContactList withEmpty = new ContactList(new ContactNull());
        withEmpty.add(ann);
        Parcel parcel = Parcel.obtain();
        withEmpty.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("Ann Lee", ContactList.CREATOR.createFromParcel(parcel).get(1).getName());
        // A conversation with one contact takes that contact's vibration pattern.
        assertArrayEquals(new long[]{0, 200, 100},
                new ContactList(new ContactPhone().setVibrationPattern("0,200,100")).getVibrationPattern());

        // Numbers and names are parallel ';'-separated lists. Zed has a stored name and no
        // contact, while Ann's NULL_TOKEN slot is expected to give her address-book name.
        ContactList shared = book.parseContacts(Phone.app(), "+12025550177;+12025550101", "Zed;" + Contacts.NULL_TOKEN);
        assertEquals("Zed", shared.get(0).getName());
        assertEquals("Ann Lee", shared.get(1).getName());

        // Stores a group conversation's name row, with Ann and Zed in it and marked blocked, so
        // that getBlockedContacts returns it as a ContactList.
        ContentValues group = new ContentValues();
        group.put("names_thread_id", 50);
        group.put("names_numbers", "+12025550101;+12025550177;");
        group.put("names_names", "Ann Lee;Zed");
        group.put("names_blocked", 1);
        Phone.app().getContentResolver().update(ConversationContract.ConversationNameEntry.CONTENT_URI, group,
                "names_thread_id=?", new String[]{"50"});
        ContactList blocked = (ContactList) book.getBlockedContacts(Phone.app()).get(0).item;
        assertTrue(blocked.isBlocked());
        assertEquals("Zed", blocked.get(1).getName());
    }

    /** First-name order, and most contacted first counted from the conversations (the provider
     *  keeps no count from Android 10 on). */
    @Test
    public void sortOrders() {
        // Cid gets two messages, Bob one and Ann none, so most-contacted order should be Cid, Bob,
        // Ann.
        Phone.receiveSms("+12025550103", "one");
        Phone.receiveSms("+12025550103", "two");
        Phone.receiveSms("+12025550102", "three");
        // Waits for the three messages to be saved before the adapter counts them.
        Phone.waitFor(() -> {
            try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI, null, null, null, null)) {
                return cursor != null && cursor.getCount() == 3;
            }
        });
        ContactsAdapter adapter = new ContactsAdapter(Phone.app(), false);
        adapter.setContactList(Contacts.getInstance(Phone.app()).getContacts(true));
        // The sort order is set again on every poll, so the list is re-sorted until the
        // conversation counts give "Cid Bob Ann".
        Phone.waitFor(() -> {
            adapter.setSortOrder(FragmentChooseContacts.SortOrder.TIMES_CONTACTED);
            return firstNames(adapter).equals("Cid Bob Ann");
        });
        // First-name order ignores the counts: Ann, Bob, Cid.
        adapter.setSortOrder(FragmentChooseContacts.SortOrder.FIRST_NAME);
        assertEquals("Ann Bob Cid", firstNames(adapter));
        adapter.onDestroy();
    }

    /** A contact's photo is decoded once: another number of the same contact is served from the cache. */
    @Test
    public void contactPhotoCachedPerContact() {
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Ann's photo is a 50×50 JPEG put straight into the fake's data rows as a Photo row.
        contacts.db.execSQL("INSERT INTO data_rows (raw_contact_id, mimetype, data15) VALUES (1, ?, ?)",
                new Object[]{CommonDataKinds.Photo.CONTENT_ITEM_TYPE, jpeg.toByteArray()});
        // The decode options are passed as a fresh copy to each call, so the second call gets
        // options equal to the first.
        Options options = new Options();
        options.width = options.height = 40;
        // Two numbers of the same contact, id 1, so both decodes should resolve to Ann's one
        // photo.
        Contact mobile = new ContactPhone().setPhoneCode(1).setPhoneNumber(2025550101L).setContactId(1).setName("Ann Lee");
        Contact home = new ContactPhone().setPhoneCode(1).setPhoneNumber(2025550111L).setContactId(1).setName("Ann Lee");
        Bitmap first = BitmapRepository.get().decodeContact(Phone.app(), mobile, options.copy());
        // Snapshot taken after the first decode, which must have queried the provider at least
        // once.
        int queries = contacts.photoQueries;
        assertTrue(queries > 0);
        // The same Bitmap instance comes back, and no further photo query happens.
        assertSame(first, BitmapRepository.get().decodeContact(Phone.app(), home, options.copy()));
        assertEquals(queries, contacts.photoQueries);
    }

    /** Chips from favourites, all contacts and typing, sorted as set, removed, then the conversation. */
    @Test
    public void chooseRecipients() {
        MainActivity activity = Phone.start().get();
        FragmentChooseContacts chooser = openChooser(activity);
        ContactEditText edit = chooser.getView().findViewById(R.id.choose_contacts_edittext);
        GridView grid = waitForView(chooser, R.id.speeddial_gridview);
        // One favourite, Ann, as set up; tapping her adds the first chip.
        Phone.waitFor(() -> grid.getCount() == 1);
        click(grid, 0);
        assertEquals(1, chips(edit));

        shadowOf(activity).clickMenuItem(3); // sort by last name
        assertEquals(FragmentChooseContacts.SortOrder.LAST_NAME, activity.mPreferences.getContactSortOrder());
        chooser.getView().findViewById(R.id.choose_contacts_toggle).performClick();
        ListView list = waitForView(chooser, R.id.all_contacts_listview);
        Phone.waitFor(() -> list.getCount() == 3);
        // Sorted by last name, the list starts with Adams and ends with Zane.
        assertEquals("Adams", ((Contact) list.getItemAtPosition(0)).getFamilyName());
        assertEquals("Zane", ((Contact) list.getItemAtPosition(2)).getFamilyName());
        click(list, 0);
        assertEquals(2, chips(edit));

        // Typing "zan" filters the list to Cid Zane alone, and tapping him adds the third chip.
        edit.getText().append("zan");
        Phone.waitFor(() -> list.getCount() == 1);
        click(list, 0);
        assertEquals(3, chips(edit));
        // Delete with no typed text removes the last chip, Cid's.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(2, chips(edit));

        // A number typed without a chip is still taken as a recipient when Done is pressed.
        edit.getText().append("2025550199");
        chooser.getView().findViewById(R.id.choose_contacts_done).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        ContactList chosen = activity.getVisibleFragment().getArguments().getParcelable(Constants.CONTACT_LIST);
        // Recipients appear in the order chosen, each ending in ';': Ann, Bob, then the typed
        // number.
        assertEquals("+12025550101;+12025550102;+12025550199;", chosen.getThreadNumbers());
    }

    /** The contact page's actions, each stored through ContactHelper, then a group's name. */
    @Test
    public void contactPageActions() {
        MainActivity activity = Phone.start().get();
        FragmentChooseContacts chooser = openChooser(activity);
        GridView grid = waitForView(chooser, R.id.speeddial_gridview);
        Phone.waitFor(() -> grid.getCount() == 1);
        // A long press on the favourite opens that contact's page instead of adding a chip.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        View page = activity.getVisibleFragment().getView();

        // With CALL_PHONE denied, confirming the call asks for the permission. Once it is granted,
        // a second confirm starts ACTION_CALL to Ann's number.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        page.findViewById(R.id.contact_page_call).performClick();
        Dialog call = dialog();
        call.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        call.findViewById(R.id.dialog_confirm).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertTrue(dial.getDataString().replaceAll("[^0-9]", "").endsWith("2025550101"));

        page.findViewById(R.id.contact_page_block).performClick();
        // The second option in the block dialog stores block state "1" in Ann's app row.
        click((ListView) dialog().findViewById(R.id.dialog_listview), 1);
        assertEquals("1", contacts.value(1, IRONICONS, "data4"));

        // Ann starts starred, so the star toggles her to "0".
        page.findViewById(R.id.contact_page_star).performClick();
        assertEquals("0", contacts.value(1, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "starred"));

        page.findViewById(R.id.contact_page_ringtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked ringtone URI is stored as text in data1.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        assertEquals("content://media/internal/audio/media/7", contacts.value(1, IRONICONS, "data1"));

        page.findViewById(R.id.contact_page_vibrate).performClick();
        View pad = dialog().findViewById(R.id.dialog_vibrate_button);
        // A press held from time 0 to 300 should be stored as a vibration pattern of "0," followed
        // by a duration.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 1, 1, 0));
        dialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(contacts.value(1, IRONICONS, "data7").matches("0,\\d+"));

        page.findViewById(R.id.contact_page_led).performClick();
        ColorChooserView colors = dialog().findViewById(R.id.color_chooser_view);
        View box = colors.getChildAt(1);
        Phone.waitFor(() -> box.getWidth() > 0);
        // Touches the colour box near its right edge; the colour shown is read before Confirm and
        // must be what gets stored.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getWidth() - 1, 1, 0));
        int color = colors.getColor();
        dialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(String.valueOf(color), contacts.value(1, IRONICONS, "data3"));

        page.findViewById(R.id.contact_page_signature).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_signature)).setText("Ann here");
        dialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals("Ann here", contacts.value(1, IRONICONS, "data5"));

        page.findViewById(R.id.contact_page_shortcut).performClick();
        List<ShortcutInfo> pinned = Phone.app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(Constants.ACTION_VIEW_CONTACTS, pinned.get(0).getIntent().getAction());

        page.findViewById(R.id.contact_page_wallpaper).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentWallpaper);
        waitForView(activity.getVisibleFragment(), R.id.wallpaper_default).performClick();
        // The default wallpaper is stored as an empty string in data8.
        assertEquals("", contacts.value(1, IRONICONS, "data8"));
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);

        // Back returns to the chooser. Choosing two contacts opens a group conversation, whose
        // header leads to the group's contact page.
        activity.onBackPressed();
        chooser = (FragmentChooseContacts) activity.getVisibleFragment();
        ListView list = waitForView(chooser, R.id.all_contacts_listview);
        Phone.waitFor(() -> list.getCount() == 3);
        click(list, 0);
        click(list, 1);
        chooser.getView().findViewById(R.id.choose_contacts_done).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        activity.getVisibleFragment().getView().findViewById(R.id.compose_header).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        View group = activity.getVisibleFragment().getView();
        group.findViewById(R.id.contact_page_group_name).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_change_name_edittext)).setText("Team");
        dialog().findViewById(R.id.dialog_confirm).performClick();
        // The new group name is shown on the page at once.
        assertEquals("Team", ((TextView) group.findViewById(R.id.contact_page_name)).getText().toString());
    }

    /** Opens Settings, then its blocked list, and gives the one entry's state. */
    private static String blockedEntry(MainActivity activity) {
        activity.findViewById(R.id.drawer_settings).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentSettings);
        activity.getVisibleFragment().getView().findViewById(R.id.preferences_blocked).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentBlockedContacts);
        ListView blocked = waitForView(activity.getVisibleFragment(), R.id.blocked_contacts_listview);
        Phone.waitFor(() -> blocked.getCount() == 1);
        // Builds the entry's view from the adapter, so the text is read without waiting for
        // layout.
        View entry = blocked.getAdapter().getView(0, null, blocked);
        return ((TextView) entry.findViewById(R.id.contact_type)).getText().toString();
    }

    /**
     * The contact page from a conversation: it shows and toggles the contact's real star; blocked, then
     * muted there, Settings' blocked list shows each as stored, and unblocks it.
     */
    @Test
    public void contactPageFromConversationAndBlockedList() {
        Phone.receiveSms("+12025550101", "Hi");
        MainActivity activity = Phone.start().get();
        RecyclerView threads = activity.findViewById(R.id.thread_listview);
        Phone.waitFor(() -> threads.getChildCount() == 1);
        Phone.tap(threads.getChildAt(0));
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentComposeMessage);
        activity.getVisibleFragment().getView().findViewById(R.id.compose_header).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        View page = activity.getVisibleFragment().getView();
        ImageView star = page.findViewById(R.id.contact_page_star);
        // Ann is starred in the provider, so the page shows the filled star.
        assertEquals(R.drawable.icon_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals("0", contacts.value(1, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "starred"));

        page.findViewById(R.id.contact_page_block).performClick();
        click((ListView) dialog().findViewById(R.id.dialog_listview), 1);
        assertEquals(activity.getString(R.string.contact_page_blocked), blockedEntry(activity));
        // Two presses leave the blocked list and Settings to get back to the contact page.
        activity.onBackPressed();
        activity.onBackPressed();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        activity.getVisibleFragment().getView().findViewById(R.id.contact_page_block).performClick();
        // The third block option mutes the contact, and the blocked list then shows it as muted.
        click((ListView) dialog().findViewById(R.id.dialog_listview), 2);
        assertEquals(activity.getString(R.string.contact_page_muted), blockedEntry(activity));
        ListView blocked = activity.getVisibleFragment().getView().findViewById(R.id.blocked_contacts_listview);
        click(blocked, 0);
        // Tapping the blocked entry, then the first option, unblocks it: block state goes to "0"
        // and the list empties.
        click((ListView) dialog().findViewById(R.id.dialog_listview), 0);
        assertEquals("0", contacts.value(1, IRONICONS, "data4"));
        Phone.waitFor(() -> blocked.getCount() == 0);
    }

    /** The contact page's picture: one picked from the gallery, flipped in the editor, set as the photo. */
    @Test
    public void contactPhotoPickedEditedAndSet() throws IOException {
        // The top half of the picture is red and the bottom half blue, so a vertical flip shows at
        // the top of the result.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(0, 100, 200, 200, blue);
        // Setting the field makes FakeMedia list the file, so the editor's gallery shows exactly
        // one picture.
        media.picture = new File(Phone.app().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(media.picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        MainActivity activity = Phone.start().get();
        FragmentChooseContacts chooser = openChooser(activity);
        GridView grid = waitForView(chooser, R.id.speeddial_gridview);
        Phone.waitFor(() -> grid.getCount() == 1);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);
        waitForView(activity.getVisibleFragment(), R.id.contact_page_thumb).performClick();
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContactImageEditor);
        AnimatedFragment editor = activity.getVisibleFragment();
        GridView gallery = waitForView(editor, R.id.attachments_pictures_grid);
        Phone.waitFor(() -> gallery.getCount() == 1);
        click(gallery, 0);
        waitForView(editor, R.id.filter_flip).performClick();
        shadowOf(activity).clickMenuItem(R.id.image_editor_parent_done);
        Phone.waitFor(() -> activity.getVisibleFragment() instanceof FragmentContact);

        byte[] photo;
        // Reads the photo bytes the app wrote to the fake's data rows for Ann.
        try (Cursor cursor = contacts.db.rawQuery("SELECT data15 FROM data WHERE contact_id=1 AND mimetype=?",
                new String[]{CommonDataKinds.Photo.CONTENT_ITEM_TYPE})) {
            assertTrue(cursor.moveToFirst());
            photo = cursor.getBlob(0);
        }
        Bitmap set = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // A pixel near the top centre must be blue after the flip, since it was red before.
        int top = set.getPixel(set.getWidth() / 2, 5);
        assertTrue(Color.blue(top) > 200 && Color.red(top) < 50);
    }
}
