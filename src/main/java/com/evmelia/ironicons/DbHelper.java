/*
 * Keeps the app's single SQLite database and backs it up and restores it together with the
 * attachment files it refers to. A singleton helper is obtained through getInstance. Its
 * getWritableDatabase and release share a counter, so every open must be matched by a release
 * before the connection closes. exportDatabase copies the database file, gathers the attachment
 * and thumbnail files listed by the attachments provider, and zips them. importDatabase unpacks
 * that zip, swaps the database file, copies the files back and reopens the database. Both run on
 * their own thread and report through OnSyncProgressListener on the main thread.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The schema lives entirely in the string constants below; the only instance state is the open
 * counter.
 */
class DbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 130;
    /**
     * Resolved with getDatabasePath in both export and import, so it names the same file that
     * SQLiteOpenHelper opens.
     */
    private static final String DATABASE_NAME = "ironicons.db";
    /**
     * Export writes the archive with this name under AttachmentHelper.getDatabaseDir, and import
     * looks for the same name there.
     */
    private static final String BACKUP_ZIP = "ironicons_backup.zip";
    /**
     * Name of the database copy inside the archive. Import picks the database out of the unpacked
     * files by this exact name, so it must match the entry name export gives the copy.
     */
    private static final String BACKUP_PATH = "ironicons_backup.db";

    /**
     * Number of getWritableDatabase calls not yet matched by release. It is only changed inside
     * synchronized(this) blocks.
     */
    private int counter = 0;

    /**
     * Each type fragment starts with a space, so "filename" + STRING_TYPE gives "filename TEXT".
     */
    private static final String STRING_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    /**
     * codepoint is an AUTOINCREMENT key, so each inserted icon takes a codepoint above every one
     * used before.
     */
    private static final String SQL_CREATE_ENTRIES_IRONICONS =
            "CREATE TABLE ironicons (" +
                    "codepoint INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    "filename" + STRING_TYPE + COMMA_SEP +
                    "category" + INT_TYPE + COMMA_SEP +
                    "status" + INT_TYPE + COMMA_SEP +
                    "date" + INT_TYPE + ")";

    private static final String SQL_DELETE_ENTRIES_IRONICONS =
            "DROP TABLE IF EXISTS ironicons";

    /**
     * category is UNIQUE, so inserting a category name that already exists fails with a constraint
     * error.
     */
    private static final String SQL_CREATE_ENTRIES_IRONICONS_CATEGORIES =
            "CREATE TABLE ironicons_categories (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    "location" + STRING_TYPE + COMMA_SEP +
                    "category TEXT UNIQUE" + ")";

    private static final String SQL_DELETE_ENTRIES_IRONICONS_CATEGORIES =
            "DROP TABLE IF EXISTS ironicons_categories";

    private static final String SQL_DELETE_ENTRIES_IRONICONS_HISTORY =
            "DROP TABLE IF EXISTS ironicons_history";

    private static final String SQL_CREATE_ENTRIES_IRONICONS_HISTORY=
            "CREATE TABLE ironicons_history (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    "emoji_name" + STRING_TYPE + COMMA_SEP +
                    "codepoint" + INT_TYPE + COMMA_SEP +
                    "date" + INT_TYPE + COMMA_SEP +
                    "location" + STRING_TYPE + ");";

    /**
     * Seeds category _id 0 with an empty location. It runs right after the table is created in
     * both onCreate and newTable, so the table is never empty on creation. AUTOINCREMENT rows
     * added later get ids above 0.
     */
    private static final String SQL_CREATE_FIRST_CATEGORY =
            "INSERT INTO ironicons_categories (" +
                    "_id" + COMMA_SEP +
                    "category" + COMMA_SEP +
                    "location" +
                    ") VALUES (" +
                    "0" + ",'My Ironicons','')";

    /**
     * Export and import read location and thumb as paths relative to the app's files directory.
     * message_id is matched to threads._id by the upgrade statements.
     */
    private static final String SQL_CREATE_ENTRIES_ATTACHMENTS =
            "CREATE TABLE attachments (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    "message_id" + INT_TYPE + COMMA_SEP +
                    "thread_id" + INT_TYPE + COMMA_SEP +
                    "local_file" + STRING_TYPE + COMMA_SEP +
                    "date" + INT_TYPE + COMMA_SEP +
                    "location" + STRING_TYPE + COMMA_SEP +
                    "uri" + STRING_TYPE + COMMA_SEP +
                    "size" + INT_TYPE + COMMA_SEP +
                    "mimetype" + INT_TYPE + COMMA_SEP +
                    "uploaded_location" + STRING_TYPE + COMMA_SEP +
                    "link_location" + STRING_TYPE + COMMA_SEP +
                    "thumb" + STRING_TYPE + COMMA_SEP +
                    "title" + STRING_TYPE + COMMA_SEP +
                    "description" + STRING_TYPE + COMMA_SEP +
                    "orientation" + INT_TYPE + COMMA_SEP +
                    "status" + INT_TYPE + COMMA_SEP +
                    "ironicons_attachment" + INT_TYPE + COMMA_SEP +
                    "nsfw" + INT_TYPE +
                    ")";

    private static final String SQL_DELETE_ENTRIES_ATTACHMENTS =
            "DROP TABLE IF EXISTS attachments";


    private static final String SQL_CREATE_ENTRIES_ATTACHMENT_NAME =
            "CREATE TABLE attachment_name (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    "next_name" + INT_TYPE +
                    ")";


    /**
     * Tables with only a DROP statement have no CREATE here; newTable drops them so that old
     * copies are removed when the schema is rebuilt.
     */
    private static final String SQL_DELETE_ENTRIES_CONTACTS =
            "DROP TABLE IF EXISTS contacts";

    /**
     * The _id of this table is what attachments.message_id points to in onUpgrade.
     */
    private static final String SQL_CREATE_ENTRIES_THREADS =
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "thread_id INTEGER," +
                    "box INTEGER," +
                    "trans_id TEXT," +
                    "content_location TEXT," +
                    "subject TEXT," +
                    "mms_expiry INTEGER," +
                    "recipients TEXT," +
                    "numbers TEXT," +
                    "sender TEXT," +
                    "date INTEGER," +
                    "text TEXT," +
                    "size INTEGER," +
                    "attachments INTEGER," +
                    "read INTEGER," +
                    "deleted INTEGER," +
                    "mms_links TEXT," +
                    "gcm_status INTEGER," +
                    "retry_delay INTEGER," +
                    "legacy_id INTEGER," +
                    "legacy_method INTEGER)";

    private static final String SQL_DELETE_ENTRIES_THREADS =
            "DROP TABLE IF EXISTS threads";


    private static final String SQL_DELETE_ENTRIES_RINGTONES =
            "DROP TABLE IF EXISTS ringtones";


    /**
     * _id has no AUTOINCREMENT, so SQLite may reuse the id of a deleted highest row.
     */
    private static final String SQL_CREATE_ENTRIES_CONVERSATIONS =
            "CREATE TABLE conversations (_id INTEGER PRIMARY KEY," +
                    "recipients TEXT," +
                    "message_id TEXT," +
                    "date INTEGER," +
                    "message TEXT," +
                    "count INTEGER," +
                    "draft INTEGER," +
                    "read INTEGER," +
                    "deleted INTEGER DEFAULT 0," +
                    "has_attachments INTEGER," +
                    "numbers TEXT," +
                    "subject TEXT)";

    private static final String SQL_DELETE_ENTRIES_CONVERSATIONS =
            "DROP TABLE IF EXISTS conversations";

    private static final String SQL_DELETE_ENTRIES_BUBBLES =
            "DROP TABLE IF EXISTS bubbles";

    private static final String SQL_DELETE_ENTRIES_CONTACT_BLOCKER =
            "DROP TABLE IF EXISTS contact_blocker";

    private static final String SQL_DELETE_ENTRIES_LED =
            "DROP TABLE IF EXISTS led_colors";

    /**
     * Every column except the key has a default, so a row inserted with only names_thread_id reads
     * back as empty strings and zeros instead of nulls.
     */
    private static final String SQL_CREATE_ENTRIES_CONVERSATION_NAMES =
            "CREATE TABLE conversation_names (names_thread_id INTEGER PRIMARY KEY," +
                    "names_name TEXT DEFAULT ''," +
                    "names_numbers TEXT DEFAULT ''," +
                    "names_names TEXT DEFAULT ''," +
                    "names_thumb_location TEXT DEFAULT ''," +
                    "names_ringtone TEXT DEFAULT ''," +
                    "names_vibrate_pattern TEXT DEFAULT ''," +
                    "names_wallpaper TEXT DEFAULT ''," +
                    "names_led_color INTEGER DEFAULT 0," +
                    "names_signature TEXT DEFAULT ''," +
                    "names_blocked INTEGER DEFAULT 0)";

    private static final String SQL_DELETE_ENTRIES_CONVERSATION_NAMES =
            "DROP TABLE IF EXISTS conversation_names";

    private static final String SQL_DELETE_ENTRIES_SIGNATURES =
            "DROP TABLE IF EXISTS signature";

    /**
     * The single shared helper. importDatabase uses it directly, so getInstance must have been
     * called before an import.
     */
    private static DbHelper mDbHelper;

    /**
     * Private, so instances are only made through getInstance.
     */
    private DbHelper(Context context) {
        // calls the super constructor, requesting the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Static synchronized, so two threads racing here cannot build two helpers. Later calls return
     * the first instance whatever context they pass.
     */
    public static synchronized DbHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mDbHelper == null) {
            mDbHelper = new DbHelper(context.getApplicationContext());
        }
        return mDbHelper;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Each call counts as one user of the connection and must be paired with release. For
        // example, two opens followed by one release leave the database open.
        synchronized (this) {
            counter++;
            return super.getWritableDatabase();
        }
    }

    /**
     * Runs only when the database file does not exist yet. The category seed must come after its
     * table is created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES_THREADS);
        db.execSQL(SQL_CREATE_ENTRIES_ATTACHMENTS);
        db.execSQL(SQL_CREATE_ENTRIES_IRONICONS);
        db.execSQL(SQL_CREATE_ENTRIES_IRONICONS_CATEGORIES);
        db.execSQL(SQL_CREATE_FIRST_CATEGORY);
        db.execSQL(SQL_CREATE_ENTRIES_ATTACHMENT_NAME);
        db.execSQL(SQL_CREATE_ENTRIES_CONVERSATIONS);
        db.execSQL(SQL_CREATE_ENTRIES_CONVERSATION_NAMES);
        db.execSQL(SQL_CREATE_ENTRIES_IRONICONS_HISTORY);
    }

    /**
     * Any downgrade drops and recreates every table, whatever the version numbers, so all stored
     * data is lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        newTable(db);
    }

    /**
     * All drops run before any create, so no CREATE TABLE meets a table that already exists.
     * Tables that no longer have a create statement are dropped as well.
     */
    private void newTable(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_ENTRIES_THREADS);
        db.execSQL(SQL_DELETE_ENTRIES_ATTACHMENTS);
        db.execSQL(SQL_DELETE_ENTRIES_CONTACTS);
        db.execSQL(SQL_DELETE_ENTRIES_IRONICONS);
        db.execSQL(SQL_DELETE_ENTRIES_IRONICONS_CATEGORIES);
        db.execSQL(SQL_DELETE_ENTRIES_RINGTONES);
        db.execSQL(SQL_DELETE_ENTRIES_BUBBLES);
        db.execSQL(SQL_DELETE_ENTRIES_CONTACT_BLOCKER);
        db.execSQL(SQL_DELETE_ENTRIES_LED);
        db.execSQL(SQL_DELETE_ENTRIES_SIGNATURES);
        db.execSQL(SQL_DELETE_ENTRIES_CONVERSATIONS);
        db.execSQL(SQL_DELETE_ENTRIES_CONVERSATION_NAMES);
        db.execSQL(SQL_DELETE_ENTRIES_IRONICONS_HISTORY);
        db.execSQL(SQL_CREATE_ENTRIES_THREADS);
        db.execSQL(SQL_CREATE_ENTRIES_ATTACHMENTS);
        db.execSQL(SQL_CREATE_ENTRIES_IRONICONS);
        db.execSQL(SQL_CREATE_ENTRIES_IRONICONS_CATEGORIES);
        db.execSQL(SQL_CREATE_FIRST_CATEGORY);
        db.execSQL(SQL_CREATE_ENTRIES_CONVERSATIONS);
        db.execSQL(SQL_CREATE_ENTRIES_CONVERSATION_NAMES);
        db.execSQL(SQL_CREATE_ENTRIES_IRONICONS_HISTORY);
    }

    /**
     * The checks are cumulative, since each tests only oldVersion. A database at 110 runs all
     * three in order: add attachments.date, fill it, then fill thread_id. The fill at 260 needs
     * the column added at 257.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 120) {
            db.execSQL("ALTER TABLE attachments ADD COLUMN date INTEGER DEFAULT 0");
        }
        if (oldVersion < 128) {
            // Correlated subquery: each attachment takes the date of the threads row whose _id
            // equals its message_id. Attachments with no matching thread get NULL.
            db.execSQL("UPDATE attachments SET date=(SELECT threads.date FROM threads WHERE threads._id=attachments.message_id)");
        }

        if (oldVersion<130){
            // Same lookup as the date fill, copying the thread's thread_id into each attachment.
            db.execSQL("UPDATE attachments SET thread_id=(SELECT threads.thread_id FROM threads WHERE threads._id=attachments.message_id)");
        }
    }

    /**
     * Returns true only when this call closed the database. Two opens then two releases go 2→1
     * (false) and 1→0 (close, true). An unmatched extra release drives the counter negative and
     * closes again.
     */
    public boolean release(){
        synchronized (this) {
            counter--;
            if (counter<1) {
                close();
                return true;
            }
            return false;
        }
    }

    /**
     * Progress goes 5 after the database copy, 5–10 while scanning attachment rows, 15 before
     * zipping, then 15 up to below 100 while zipping, and finally onComplete. If the database file
     * does not exist, no callback is posted.
     */
    static void exportDatabase(final Context context, final OnSyncProgressListener listener){
        // Bound to the main looper, so every listener callback runs on the UI thread even though
        // the work runs on the worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                // The file SQLiteOpenHelper opens for DATABASE_NAME, wherever the user's data lives.
                File currentDB = context.getDatabasePath(DATABASE_NAME);
                File backupDB = new File(context.getCacheDir(),BACKUP_PATH);

                if (currentDB.exists()) {
                    // Copies the whole file in one transferFrom, from position 0 for src.size()
                    // bytes, into the cache directory.
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    // The database copy is added first, so it becomes the archive's first entry.
                    ArrayList<File> filesToZip = new ArrayList<>();
                    filesToZip.add(backupDB);

                    handler.post(() -> listener.onProgress(5));

                    // Reads every row and column from the attachments provider to find the files
                    // to include.
                    Cursor cursor = context.getContentResolver().query(ConversationContract.ATTACHMENTS_URI,null,null,null,null);
                    if (cursor !=null){
                        int rowCount = cursor.getCount();
                        int progress = 0;
                        while (cursor.moveToNext()){
                            progress++;
                            final int row = progress;
                            // With rowCount 4, row 2 posts (2*5)/4+5 = 7 and the last row posts
                            // 10. With no rows the loop body never runs, so there is no division
                            // by zero.
                            handler.post(() -> listener.onProgress((row* 5) / rowCount + 5));
                            String location = cursor.getString(cursor.getColumnIndex("location"));
                            String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
                            // A thumbnail is only looked at when the row also has a location.
                            // Paths resolve against the files directory, and files that are
                            // missing are skipped.
                            if (!TextUtils.isEmpty(location)){
                                File file = new File(context.getFilesDir(),location);
                                if (file.exists()){
                                    filesToZip.add(file);
                                }
                                if (!TextUtils.isEmpty(thumb)){
                                    file = new File(context.getFilesDir(),thumb);
                                    if (file.exists()){
                                        filesToZip.add(file);
                                    }
                                }
                            }
                        }
                        cursor.close();
                    }

                    // Any earlier archive is deleted first. If that fails the run carries on, and
                    // FileOutputStream truncates the file anyway.
                    File zipFile = new File(AttachmentHelper.getDatabaseDir(context),BACKUP_ZIP);
                    if (zipFile.exists()){
                        if (!zipFile.delete()){
                            L.og("Can't delete zip file");
                        }
                    }
                    handler.post(() -> listener.onProgress(15));
                    try{
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                        byte[] data = new byte[4096];
                        int count;
                        int old_percent = 0;

                        for (int i = 0; i < filesToZip.size(); i++) {
                            File file = filesToZip.get(i);
                            FileInputStream fi = new FileInputStream(file);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(fi, 4096);

                            try {
                                // Only the file name becomes the entry name, so directories are
                                // flattened. Two files with the same name make ZipOutputStream
                                // throw ZipException, which the catch below turns into onError.
                                ZipEntry entry = new ZipEntry(file.getName());
                                out.putNextEntry(entry);
                                while ((count = bufferedInputStream.read(data, 0, 4096)) != -1) {
                                    out.write(data, 0, count);
                                }
                            }finally {
                                bufferedInputStream.close();
                                // Uses i before it is incremented, so with 3 files it yields 0, 28
                                // and 56. The 0 equals old_percent and is not posted, so the
                                // listener sees 43 and 71, and then onComplete.
                                int new_percent = (int) ((i * 85.0F) / filesToZip.size());
                                if (old_percent != new_percent) {
                                    old_percent = new_percent;
                                    handler.post(() -> listener.onProgress(new_percent + 15));
                                }
                            }
                        }

                        // Closing writes the zip's central directory; without it the archive
                        // cannot be read.
                        out.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        handler.post(() -> listener.onError());
                        return;
                    }


                    handler.post(() -> listener.onComplete());

                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> listener.onError());
            }
        });
        thread.start();
    }

    /**
     * Progress goes 10 once the archive is found, 25 after unpacking, then 25–100 across the
     * attachment rows, and finally onComplete. The temp directory is purged in the finally block
     * on every path.
     */
    static void importDatabase(final Context context, final OnSyncProgressListener listener){
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {

            try {
                // we have to copy the files
                File backupZip = new File(AttachmentHelper.getDatabaseDir(context),BACKUP_ZIP);
                // A missing archive reports onError at once; the finally block still purges the
                // temp directory.
                if (!backupZip.exists()){
                    handler.post(() -> listener.onError());
                    return;
                }

                handler.post(() -> listener.onProgress(10));

                //Unpack zip
                ArrayList<File> filesToExport = AttachmentHelper.unpackZip(context,backupZip);

                handler.post(() -> listener.onProgress(25));

                //find the db file

                File backupDB = null;

                // The first unpacked file named BACKUP_PATH is taken as the database.
                for (File temp_file:filesToExport){
                    if (temp_file.getName().equals(BACKUP_PATH)){
                        backupDB = temp_file;
                        break;
                    }
                }

                // Closes the shared connection before the file is replaced. If the archive holds
                // no database, the connection stays closed and onError is posted.
                mDbHelper.close();

                if (backupDB!=null){
                    File currentDB = context.getDatabasePath(DATABASE_NAME);
                    if (currentDB.exists()){
                        if (!currentDB.delete()){
                            L.og("Can't delete DB");
                        }
                    }

                    // Overwrites the database file with the restored copy.
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    // Each row's location and thumb are matched by file name against the flattened
                    // files unpacked into the temp folder.
                    Cursor cursor = context.getContentResolver().query(ConversationContract.ATTACHMENTS_URI,null,null,null,null);
                    if (cursor!=null){
                        int files = cursor.getCount();
                        int progress = 0;
                        File tempFolder = AttachmentHelper.getTempDirectory(context);
                        File targetFolder = context.getFilesDir();
                        while (cursor.moveToNext()){
                            progress++;
                            final int row = progress;
                            // With 3 rows, row 1 posts 75/3+25 = 50 and row 3 posts 100.
                            handler.post(() -> listener.onProgress((row * 75) / files + 25));
                            String location = cursor.getString(cursor.getColumnIndex("location"));
                            String thumb = cursor.getString(cursor.getColumnIndex("thumb"));

                            if (!TextUtils.isEmpty(location)){

                                // Only the file name is used to find the unpacked file, but the
                                // target keeps the full relative path. For example, location
                                // "a/b/c.jpg" copies temp/c.jpg to filesDir/a/b/c.jpg.
                                File tempFile = new File(location);
                                File tempLocation = new File(tempFolder,tempFile.getName());
                                File targetLocation;

                                if (tempLocation.exists()){
                                    targetLocation = new File(targetFolder,location);
                                    try {
                                        // Skips any location, such as one with "..", whose
                                        // canonical path falls outside the files directory. A
                                        // failed copy is swallowed, so one bad file does not abort
                                        // the restore.
                                        if (isInsideFolder(targetFolder,targetLocation)) {
                                            AttachmentHelper.copy(tempLocation,targetLocation);
                                        }
                                    }catch (Exception ignored){}
                                }
                                if (!TextUtils.isEmpty(thumb)){
                                    File tempThumb = new File(thumb);
                                    tempLocation = new File(tempFolder,tempThumb.getName());
                                    if (tempLocation.exists()){
                                        targetLocation = new File(targetFolder,thumb);
                                        try {
                                            if (isInsideFolder(targetFolder,targetLocation)) {
                                                AttachmentHelper.copy(tempLocation,targetLocation);
                                            }
                                        }catch (Exception ignored){}
                                    }
                                }
                            }
                        }
                        cursor.close();
                    }



                    // Reopening counts as an open. If the restored file has an older stored
                    // version, SQLiteOpenHelper runs onUpgrade now, so a backup at 120 gets the
                    // 128 and 130 statements.
                    mDbHelper.getWritableDatabase();
                    handler.post(() -> listener.onComplete());
                } else {
                    handler.post(() -> listener.onError());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Reopens the database after a failure so that later callers find it open again.
                mDbHelper.getWritableDatabase();
                handler.post(() -> listener.onError());
            } finally {
                AttachmentHelper.purgeTempDirectory(context);
            }
        });
        thread.start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops sibling
     * prefixes from matching: for folder /x/files, /x/files2/y does not start with "/x/files/".
     * The folder itself returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Callbacks arrive on the main thread, and progress is on a 0–100 scale. Each run ends in at
     * most one of onError or onComplete.
     */
    interface OnSyncProgressListener{
        void onProgress(int progress);
        void onError();
        void onComplete();
    }
}
