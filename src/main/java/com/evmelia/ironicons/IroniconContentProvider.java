/*
 * Exposes the message, attachment and ironicon tables through a content provider. Each of query,
 * insert, update, delete, getType, getStreamTypes and openFile asks the contract's URI matcher for
 * a route, then reads or writes the matching table or builds a file to hand back. Messages are
 * rows of the threads table grouped by thread_id, and each thread keeps one summary row in
 * conversations. After its messages change, updateConversation rebuilds that summary, or deletes
 * the whole thread when no live message is left. Attachment and category rows point at files under
 * the app's files directory, so deleting them also deletes those files. The context and database
 * helper set in onCreate back all the other entry points.
 */
package com.evmelia.ironicons;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.NotifyRespInd;
import com.google.android.mms.pdu.PduComposer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class IroniconContentProvider extends ContentProvider {

    /**
     * Cache-file name pattern for outgoing MMS bytes. The %s takes the trimmed last path segment
     * of the MMS URI, so a segment of 42 gives mms_file_42.dat.
     */
    public static final String MMS_FILE = "mms_file_%s.dat";
    /**
     * Cache-file name pattern for notify-response bytes, filled the same way from the NOTIFY_MMS
     * URI's last segment.
     */
    public static final String MMS_NOTIFY_FILE = "mms_notify_file_%s.dat";
    /**
     * Fixed cache-file name for the composed conversation thumbnail; each request overwrites this
     * one file.
     */
    private static final String CONTACT_THUMB = "contact_thumb_temp";
    /**
     * Cache-file name for generated images: openFile writes it, and query reports it as the
     * display name and data of the GENERATED route.
     */
    static final String OUTPUT_NAME_JPEG = "generated_message.jpeg";
    /**
     * Fallback answer of getStreamTypes for routes and cases it does not answer more precisely;
     * callers receive this same array instance each time.
     */
    private final String[] MIMETYPES = {"image/jpeg"};
    /**
     * Set once in onCreate; every table-touching method calls getWritableDatabase on it.
     */
    private DbHelper dbHelper;
    /**
     * Context captured in onCreate for preferences, files and cache directories, resources and the
     * content resolver.
     */
    private Context mContext;

    /**
     * Removes a thread in two phases. The conversations summary row goes at once; a background
     * thread then walks the thread's messages to delete their files, thumbs and legacy copies
     * before deleting the attachment and message rows. The observer is told straight away, so
     * listeners can see the thread gone while its messages are still being purged.
     */
    private void deleteThread(long threadID) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();

        //Delete from conversations
        database.delete("conversations", "_id=?", new String[]{String.valueOf(threadID)});

        // The message walk runs off the calling thread and keeps using the same database object
        // after this method has returned.
        new Thread(() -> {
            // Legacy copies are removed only when the preference is on and the app is the default
            // SMS app; the check runs once per thread, not once per message.
            final boolean shouldSyncLegacy = new Preferences(mContext).getSyncLegacy() && CommonUtilities.isDefaultSmsApp(mContext);

            //Delete messages and attachments
            Cursor messagesList = database.query("threads", null, "thread_id=?", new String[]{String.valueOf(threadID)}, null, null, null);
            try {
                while (messagesList.moveToNext()) {
                    // Each threads row is turned into a message container so its attachment list
                    // and legacy identity are available.
                    MessageContainer sms = MessageLoader.load(mContext, messagesList);
                    if (shouldSyncLegacy) LegacyDbWriter.deleteLegacy(mContext, sms);
                    // Attachments are cleaned up file by file. The holder entry is dropped only
                    // when the file really was deleted; a missing file is skipped without a log.
                    for (Attachment attachment : sms.getAttachments()) {
                        File file = AttachmentHelper.getFile(mContext, attachment);
                        if (file != null && file.isFile()) {
                            if (!file.delete()) {
                                L.og("Can't delete attachment");
                            } else {
                                AttachmentHolder.getInstance(mContext).removeAttachment(mContext, attachment);
                            }
                        }
                        // Thumb names are relative to the files directory; an empty name means
                        // there is no thumb, and the delete is skipped.
                        if (!TextUtils.isEmpty(attachment.getThumb()) && !new File(mContext.getFilesDir(), attachment.getThumb()).delete()) {
                            L.og("Can't delete attachment thumb");
                        }
                    }
                }
            } finally {
                messagesList.close();
            }

            // Rows are deleted only after the walk above, because the walk finds the attachments
            // through the threads rows; deleting those rows first would leave the files behind.
            database.delete("attachments", "thread_id=?", new String[]{String.valueOf(threadID)});
            database.delete("threads", "thread_id=?", new String[]{String.valueOf(threadID)});
        }).start();
        // Runs right after the background thread starts, before any message row of this thread is
        // gone.
        DatabaseObserver.getInstance().threadRemoved(threadID);
    }

    /**
     * Finds or allocates a thread id for a recipient string. It first asks conversation_names,
     * then a live conversations row with the same numbers. Only when both miss does it compute a
     * fresh id above every id used in either table. Nothing is written here, so two calls with
     * nothing inserted in between return the same new id.
     */
    private long generateThreadId(SQLiteDatabase database, String numbers) {
        long threadID = getThreadId(database, numbers);
        if (threadID == -1) {
            // deleted!=1 stops a soft-deleted conversation from lending its id to a new message.
            Cursor existsCursor = database.query("conversations", new String[]{"_id"}, "numbers=? AND deleted!=?", new String[]{numbers, String.valueOf(1)}, null, null, null);
            try {
                if (existsCursor.moveToFirst()) {
                    threadID = existsCursor.getLong(existsCursor.getColumnIndex("_id"));
                } else {
                    long nextConversationId;
                    // An aggregate query always yields one row, so the fallback of 1 matters only
                    // if the cursor comes back empty.
                    Cursor lastIdCursor = database.rawQuery("SELECT MAX(_id)+1 FROM conversations", null);
                    try {
                        nextConversationId = lastIdCursor.moveToFirst() ? lastIdCursor.getLong(0) : 1;
                    } finally {
                        lastIdCursor.close();
                    }

                    long nextNamesThreadId;
                    // Ids in conversation_names may run ahead of conversations, so both tables are
                    // asked for their next free value.
                    Cursor convCursor = database.rawQuery("SELECT MAX(names_thread_id) +1 FROM conversation_names", null);
                    try {
                        if (convCursor.moveToFirst()) {
                            nextNamesThreadId = convCursor.getLong(0);
                        } else {
                            nextNamesThreadId = 1;
                        }

                        // Taking the larger of the two keeps the new id clear of both tables: with
                        // conversations up to 7 and names up to 12, the candidates are 8 and 13
                        // and the id is 13.
                        threadID = Math.max(nextConversationId, nextNamesThreadId);
                    } finally {
                        convCursor.close();
                    }
                }
            } finally {
                existsCursor.close();
            }
        }
        return threadID;
    }

    /**
     * Loads one attachment row by primary key, or returns null when no row has that id. getType,
     * getStreamTypes, openFile and query use it to resolve attachment URIs.
     */
    private Attachment getAttachment(long id) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor attachCursor = database.query("attachments", new String[]{"*"}, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        Attachment attachment = attachCursor.moveToFirst() ? AttachmentLoader.load(attachCursor) : null;
        attachCursor.close();
        return attachment;
    }

    /**
     * Returns the thread id stored in conversation_names for this exact recipient string, or -1
     * when there is none; only the first matching row counts.
     */
    private long getThreadId(SQLiteDatabase database, String numbers) {
        long threadID = -1;
        Cursor idCursor = database.query("conversation_names", new String[]{"names_thread_id"}, "names_numbers=?", new String[]{numbers}, null, null, null);
        try {
            if (idCursor.moveToFirst()) {
                threadID = idCursor.getLong(idCursor.getColumnIndex("names_thread_id"));
            }
        } finally {
            idCursor.close();
        }
        return threadID;
    }

    /**
     * Rebuilds a thread's summary from its live messages. The inner query counts the thread's
     * non-deleted messages and its unread ones, leaving out rows with gcm_status 6, the status the
     * draft routes use. The outer join uses SQLite's MAX(date) bare-column rule to pick the latest
     * row. A row found is passed to the cursor overload to upsert conversations; no row means the
     * thread has no live message left, and the whole thread is deleted.
     */
    private void updateConversation(long threadID, boolean notify) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String query = "SELECT tablea.*" +
                ",tableb.thread_id," +
                "MAX(date) , " +
                "tableb.unread_messages," +
                "tableb.count AS count " +
                "FROM threads tablea " +
                " INNER JOIN (" +
                "SELECT " +
                "SUM(CASE WHEN (read=0 AND gcm_status!=6) THEN 1 ELSE 0 END) AS unread_messages, " +
                "COUNT(thread_id) AS count," +
                "thread_id" +
                " FROM threads" +
                " WHERE thread_id=" + threadID + " AND deleted!=1" +
                " GROUP BY thread_id ORDER BY date DESC) tableb" +
                " ON tablea.thread_id=tableb.thread_id AND tablea.deleted!=1 GROUP BY tablea.thread_id";
        // threadID is a long spliced into the SQL text, so no bind arguments are needed.
        Cursor countCursor = database.rawQuery(query, new String[0]);
        try {
            if (countCursor.moveToFirst()) {
                updateConversation(countCursor, notify);
            } else {
                // Reached when every message of the thread is gone or soft-deleted, for example
                // after the last message is deleted through the THREADS or MESSAGE routes.
                deleteThread(threadID);
            }
        } finally {
            countCursor.close();
        }
    }

    /**
     * Lets the owner release the helper obtained in onCreate.
     */
    public void close() {
        dbHelper.release();
    }

    /**
     * Accepts a projection only if every entry is "*" or a plain identifier of letters, digits and
     * underscores that does not start with a digit. For example thread_id passes, while COUNT(*)
     * or a.date fails. The CHOOSER_TARGET and SHORTCUT_TARGETS routes splice projection entries
     * straight into SQL text, so this check stands between the caller's strings and that SQL. An
     * empty array passes.
     */
    private static boolean isColumnNameList(String[] columns) {
        for (String column : columns) {
            if (column == null || !(column.equals("*") || column.matches("[A-Za-z_][A-Za-z0-9_]*"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches deletes by route. Several routes also delete files and rebuild conversation
     * summaries. Some return their own count early; the others fall through to return rows, which
     * stays 0 for CONVERSATIONS_ID and CATEGORY_ID.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        String lastPathSegment = uri.getLastPathSegment();
        String selectionCopy;
        String[] selectionArgsCopy;
        int rows = 0;
        switch (IroniconContentProviderContract.sURIMatcher.match(uri)) {
            case IroniconContentProviderContract.ATTACHMENT_ID:
                // A caller's selection is ANDed with the id from the path, and that id goes after
                // the caller's args so the placeholders line up. For example, selection read=?
                // with args [1] on a URI ending in 5 becomes read=? AND _id=? with [1, 5].
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "_id=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND _id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }

                // Only the first matching row is examined, and the later delete uses the path id
                // alone, so at most one row goes.
                Cursor attachmentCursor = database.query("attachments", new String[]{"*"}, selectionCopy, selectionArgsCopy, null, null, null);
                try {
                    if (attachmentCursor.moveToFirst()) {
                        Attachment attachment = AttachmentLoader.load(attachmentCursor);
                        // Files are deleted only for attachments in private storage and for link
                        // and map types; other types lose just their row.
                        if (attachment.getType() == Attachment.Type.LOCAL_PRIVATE_STORAGE || attachment.isLinkType() || attachment.isMapType()) {
                            File file = AttachmentHelper.getFile(mContext, attachment);
                            // The holder entry is dropped only when the file deletion succeeded; a
                            // missing file logs the same message as a failed delete.
                            if (file != null && file.delete()) {
                                AttachmentHolder.getInstance(mContext).removeAttachment(mContext, attachment);
                            } else {
                                L.og("Can't delete attachment");
                            }
                            // The thumb is attempted whether or not the main file went.
                            if (!TextUtils.isEmpty(attachment.getThumb()) && !new File(mContext.getFilesDir(), attachment.getThumb()).delete()) {
                                L.og("Can't delete thumb");
                            }
                        }
                        // The row is deleted even when its file could not be, so the count
                        // reflects rows only.
                        rows += database.delete("attachments", "_id=?", new String[]{lastPathSegment});
                    }
                } finally {
                    attachmentCursor.close();
                }

                break;
            case IroniconContentProviderContract.THREADS:
                // Deletes each message matching the caller's selection one at a time, so its
                // attachments and legacy copy can be handled, then rebuilds each touched thread's
                // summary once.
                Cursor threadCursor = database.query("threads", new String[]{"*"}, selection, selArgs, null, null, null);

                ArrayList<Long> threadIDList = new ArrayList<>();
                int affected;
                try {
                    final Context context = mContext;
                    // A null context turns legacy syncing off instead of failing; unlike
                    // deleteThread, this path does not check for the default SMS app.
                    final boolean shouldSyncLegacy = context != null && new Preferences(mContext).getSyncLegacy();
                    affected = 0;
                    while (threadCursor.moveToNext()) {
                        long id = threadCursor.getLong(threadCursor.getColumnIndex("_id"));
                        long threadID = threadCursor.getLong(threadCursor.getColumnIndex("thread_id"));
                        boolean isMMS = threadCursor.getInt(threadCursor.getColumnIndex("attachments")) != 0;
                        if (shouldSyncLegacy) {
                            // Each matching message starts its own background thread for the
                            // legacy delete; a message that cannot be loaded is skipped.
                            new Thread(() -> {
                                MessageContainer messageContainer = MessageLoader.loadWithId(context, id);
                                if (messageContainer != null) {
                                    LegacyDbWriter.deleteLegacy(context, messageContainer);
                                }
                            }).start();
                        }

                        // Thread ids are collected without repeats, so a thread is rebuilt once
                        // even when many of its messages match.
                        if (!threadIDList.contains(threadID)) {
                            threadIDList.add(threadID);
                        }

                        // Attachment rows are found by message_id and removed through this
                        // provider's own ATTACHMENT_ID route, which also deletes their files and
                        // thumbs.
                        if (isMMS) {
                            String key = "message_id";
                            Cursor attachment = database.query("attachments", new String[]{"_id"}, key + "=?", new String[]{String.valueOf(id)}, null, null, null);
                            try {
                                while (attachment.moveToNext()) {
                                    long attachmentID = attachment.getLong(0);
                                    IroniconContentProvider.this.delete(Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachmentID)), null, null);
                                }
                            } finally {
                                attachment.close();
                            }
                        }
                        // The affected count comes from the per-row deletes, not from the
                        // selection query.
                        affected += database.delete("threads", "_id=?", new String[]{String.valueOf(id)});
                    }
                } finally {
                    threadCursor.close();
                }

                // Summaries are rebuilt only after all rows are gone and the cursor is closed; a
                // thread left with no live message is then removed as a whole by
                // updateConversation.
                for (Long threadID : threadIDList) {
                    updateConversation(threadID, true);
                }
                return affected;
            // Works like THREADS for the one message id in the path, but starts no legacy delete
            // and deletes the message row before its attachments.
            case IroniconContentProviderContract.MESSAGE:
                String[] selectionArgsCopy2;
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "_id=?";
                    selectionArgsCopy2 = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND _id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy2 = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy2);
                }

                // An empty projection array makes SQLiteDatabase select every column, so _id,
                // thread_id and attachments are available below.
                Cursor conversationIDCursor = database.query("threads", new String[0], selectionCopy, selectionArgsCopy2, null, null, null);

                ArrayList<Long> conIDList = new ArrayList<>();
                affected = 0;
                try {
                    while (conversationIDCursor.moveToNext()) {
                        long id = conversationIDCursor.getLong(conversationIDCursor.getColumnIndex("_id"));
                        long threadID = conversationIDCursor.getLong(conversationIDCursor.getColumnIndex("thread_id"));
                        boolean isMMS = conversationIDCursor.getInt(conversationIDCursor.getColumnIndex("attachments")) != 0;
                        if (!conIDList.contains(threadID)) {
                            conIDList.add(threadID);
                        }

                        // Deleting the message row first still works, because the attachment
                        // lookup keys on message_id rather than on the threads row.
                        affected += database.delete("threads", "_id=?", new String[]{String.valueOf(id)});
                        if (isMMS) {
                            String key = "message_id";
                            Cursor attachment = database.query("attachments", new String[]{"_id"}, key + "=?", new String[]{String.valueOf(id)}, null, null, null);
                            try {
                                while (attachment.moveToNext()) {
                                    long attachmentID = attachment.getLong(0);
                                    IroniconContentProvider.this.delete(Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachmentID)), null, null);
                                }
                            } finally {
                                attachment.close();
                            }
                        }
                    }
                } finally {
                    conversationIDCursor.close();
                }

                for (Long threadID : conIDList) {
                    updateConversation(threadID, true);
                }
                return affected;
            // Removes the thread whose id ends the URI. deleteThread finishes in the background,
            // so the 0 returned says nothing about rows removed.
            case IroniconContentProviderContract.CONVERSATIONS_ID:
                deleteThread(ContentUris.parseId(uri));
                break;
            // A thread's drafts are its threads rows with gcm_status 6; here the path segment is a
            // thread id, not a message id.
            case IroniconContentProviderContract.DRAFT:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "thread_id=? AND gcm_status=?";
                    selectionArgsCopy = new String[]{lastPathSegment, String.valueOf(6)};
                } else {
                    selectionCopy = selection + " AND thread_id=? AND gcm_status=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);
                    selectionArgsList.add(String.valueOf(6));

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                int deleted = database.delete("threads", selectionCopy, selectionArgsCopy);
                // The summary is rebuilt only when something was deleted, so deleting a thread's
                // last draft can remove the whole thread.
                if (deleted > 0 && lastPathSegment != null) {
                    updateConversation(Long.parseLong(lastPathSegment), true);
                }
                return deleted;
            // Deletes name rows by the caller's selection alone; no thumb files are touched on
            // this route.
            case IroniconContentProviderContract.CONVERSATION_DATA:
                return database.delete("conversation_names", selection, selArgs);
            // The thumb file recorded for the thread is deleted before its name row; only the
            // first matching row's thumb is checked.
            case IroniconContentProviderContract.CONVERSATION_DATA_WITH_ID:
                Cursor thumbCursor = database.query("conversation_names", new String[]{"names_thumb_location"}, "names_thread_id=?", new String[]{lastPathSegment}, null, null, null);
                try {
                    if (thumbCursor.moveToFirst()) {
                        String thumbLocation = thumbCursor.getString(thumbCursor.getColumnIndex("names_thumb_location"));
                        File file = new File(mContext.getFilesDir(), thumbLocation);
                        if (file.exists() && !file.delete()) {
                            L.og("Can't delete thumb");
                        }
                    }
                } finally {
                    thumbCursor.close();
                }
                return database.delete("conversation_names", "names_thread_id=?", new String[]{lastPathSegment});
            // Removes a category's file, then its row, then each of its ironicons' files and
            // history entries, and finally the ironicon rows. The ironicons are still found after
            // the category row is gone, because they are matched by the category id from the path.
            case IroniconContentProviderContract.CATEGORY_ID:
                Cursor category = database.query("ironicons_categories", new String[]{"location"}, "_id=?", new String[]{lastPathSegment}, null, null, null);
                try {
                    if (category.moveToFirst()) {
                        int indexOfCategoryLocation = category.getColumnIndex("location");
                        String fileLocation = category.getString(indexOfCategoryLocation);
                        File f = new File(mContext.getFilesDir(), fileLocation);
                        if (!f.delete()) {
                            L.og("Could not delete ironicon category");
                        }
                    }
                } finally {
                    category.close();
                }
                database.delete("ironicons_categories", "_id=?", new String[]{lastPathSegment});
                // The ironicons are listed before their rows are deleted, so their file names and
                // codepoints are still readable.
                Cursor ironicons = database.query("ironicons", new String[]{"*"}, "category=?", new String[]{lastPathSegment}, null, null, null);
                try {
                    // Each of the category's ironicons goes, with its file and its history entry.
                    while (ironicons.moveToNext()) {
                        final int indexOfIroniconPath = ironicons.getColumnIndex("filename");
                        final String iconsFilePath = ironicons.getString(indexOfIroniconPath);
                        File iconsFile = new File(mContext.getFilesDir(), iconsFilePath);
                        if (!iconsFile.delete()) {
                            L.og("Could not delete ironicon");
                        }
                        // History rows are keyed by codepoint, so each ironicon's history goes
                        // with one delete.
                        database.delete("ironicons_history", "codepoint=?", new String[]{ironicons.getString(ironicons.getColumnIndex("codepoint"))});
                    }
                } finally {
                    ironicons.close();
                }
                // Deleted last, after the loop has read every filename and codepoint.
                database.delete("ironicons", "category=?", new String[]{lastPathSegment});
                break;
            // An ironicon is not deleted but given status 1, which the CATEGORIES query leaves out
            // because it counts only status 0. Its history entries are deleted outright, and the
            // returned count is the number of updated rows.
            case IroniconContentProviderContract.IRONICON_ID:
                ContentValues values = new ContentValues();
                values.put("status", 1);
                rows = database.update("ironicons", values, "codepoint=?", new String[]{lastPathSegment});
                database.delete("ironicons_history", "codepoint=?", new String[]{lastPathSegment});
                break;
            // Deletes history by the codepoint in the path; the caller's selection is ignored.
            case IroniconContentProviderContract.HISTORY:
                return database.delete("ironicons_history", "codepoint=?", new String[]{lastPathSegment});
        }
        return rows;
    }

    @Override
    public String[] getStreamTypes(@NonNull Uri uri, @NonNull String mimeTypeFilter) {
        switch (IroniconContentProviderContract.sURIMatcher.match(uri)) {
            case IroniconContentProviderContract.ATTACHMENT_ID:
                try {
                    Attachment attachment = getAttachment(ContentUris.parseId(uri));
                    if (attachment != null && mimeTypeFilter.equals(attachment.getMimeType())) {
                        return new String[]{attachment.getMimeType()};
                    } else {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric attachment id falls back to the JPEG list here, while getType
                    // returns null for the same URI.
                    return MIMETYPES;
                }
            case IroniconContentProviderContract.GENERATED:
            case IroniconContentProviderContract.PROFILE:
                // GENERATED and PROFILE answer JPEG whatever the filter; the check only chooses
                // which array carries that answer.
                if (mimeTypeFilter.equals("image/jpeg")) {
                    return new String[]{"image/jpeg"};
                }
                return MIMETYPES;
            default:
                return MIMETYPES;
        }
    }

    /**
     * Attachments report their stored mime type, or null for an unknown or non-numeric id. The
     * image routes always report JPEG, and every other route gets null.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (IroniconContentProviderContract.sURIMatcher.match(uri)) {
            case IroniconContentProviderContract.ATTACHMENT_ID:
                try {
                    Attachment attachment = getAttachment(ContentUris.parseId(uri));
                    return attachment == null ? null : attachment.getMimeType();
                } catch (NumberFormatException e) {
                    return null;
                }
            case IroniconContentProviderContract.GENERATED:
            case IroniconContentProviderContract.PROFILE:
            case IroniconContentProviderContract.PROFILE_TEMP:
            case IroniconContentProviderContract.ATTACHMENT_THUMB_ID:
            case IroniconContentProviderContract.CONVERSTION_THUMBNIL:
                return "image/jpeg";
        }
        return null;
    }

    /**
     * Routes inserts. A new message gets a thread id and a rebuilt summary. Ironicons, categories
     * and history are upserted, so repeated inserts update instead of duplicating. Unmatched
     * routes return null.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        long insertedID;
        final String path = uri.getLastPathSegment();
        switch (IroniconContentProviderContract.sURIMatcher.match(uri)) {
            case IroniconContentProviderContract.THREADS:
                // The recipient string picks or allocates the thread before the row is written,
                // and the result is stored in the row as thread_id.
                final long id = generateThreadId(database, (String) values.get("numbers"));
                values.put("thread_id", id);

                // The row id returned here becomes the last segment of the returned message URI.
                insertedID = database.insert("threads", null, values);

                // broadcast=true in the query string both makes the summary rebuild notify
                // listeners and announces the new message; any other value, or no parameter, does
                // neither.
                final boolean markAsRead = "true".equalsIgnoreCase(uri.getQueryParameter("broadcast"));
                updateConversation(id, markAsRead);

                if (markAsRead) {
                    final long finalInsertedID = insertedID;
                    // The message is reloaded on a background thread to get its contacts for the
                    // observer; if it cannot be loaded, nothing is announced.
                    new Thread(() -> {
                        MessageContainer messageContainer = MessageLoader.loadWithId(mContext, finalInsertedID);
                        if (messageContainer == null) return;
                        DatabaseObserver.getInstance().newMessage(finalInsertedID, messageContainer.getContactList());
                    }).start();
                }
                return Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(insertedID));
            case IroniconContentProviderContract.ATTACHMENT:
                insertedID = database.insert("attachments", null, values);
                return Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(insertedID));
            case IroniconContentProviderContract.IRONICON_ID:
                try {
                    // insertOrThrow turns a constraint clash into an exception, and this route
                    // treats that exception as "row exists". The values then update the row whose
                    // codepoint is the path segment, and the bare content URI is returned instead
                    // of a row URI.
                    insertedID = database.insertOrThrow("ironicons", null, values);
                    // Listeners on the category's URI are notified, using the category value taken
                    // from the inserted values.
                    mContext.getContentResolver().notifyChange(Uri.withAppendedPath(IroniconContract.Category.CONTENT_URI, values.getAsString("category")), null);
                    return Uri.withAppendedPath(IroniconContract.CONTENT_URI, String.valueOf(insertedID));
                } catch (SQLiteConstraintException e) {
                    // On a clash, the notification below goes out just as it does for a fresh
                    // insert.
                    database.update("ironicons", values, "codepoint=?", new String[]{path});
                    mContext.getContentResolver().notifyChange(Uri.withAppendedPath(IroniconContract.Category.CONTENT_URI, values.getAsString("category")), null);
                    return IroniconContract.CONTENT_URI;
                }
            case IroniconContentProviderContract.CATEGORY:
                // A category with the same name returns its existing URI without inserting; the
                // name comes from the category_name query parameter, not from values.
                String categoryName = uri.getQueryParameter("category_name");
                Cursor existsCursor = database.query("ironicons_categories", new String[]{"_id"}, "category=?", new String[]{categoryName}, null, null, null);
                try {
                    if (existsCursor.moveToFirst()) {
                        long id1 = existsCursor.getInt(existsCursor.getColumnIndex("_id"));
                        return Uri.withAppendedPath(IroniconContract.Category.CONTENT_URI, String.valueOf(id1));
                    }
                } finally {
                    existsCursor.close();
                }

                // Only a name not yet stored reaches the insert.
                insertedID = database.insert("ironicons_categories", null, values);
                return Uri.withAppendedPath(IroniconContract.Category.CONTENT_URI, String.valueOf(insertedID));
            // Upserts a history entry keyed by emoji_name, or by location when there is no name;
            // with neither, nothing is stored and null is returned. When several rows match, the
            // one with the oldest date is the one updated.
            case IroniconContentProviderContract.HISTORY:
                Cursor emojiExistsCursor;
                if (!TextUtils.isEmpty((String) values.get("emoji_name"))) {
                    emojiExistsCursor = database.query("ironicons_history", new String[]{"_id"}, "emoji_name=?", new String[]{(String) values.get("emoji_name")}, null, null, "date ASC");
                } else if (!TextUtils.isEmpty((String) values.get("location"))) {
                    emojiExistsCursor = database.query("ironicons_history", new String[]{"_id"}, "location=?", new String[]{(String) values.get("location")}, null, null, "date ASC");
                } else {
                    return null;
                }
                try {
                    if (emojiExistsCursor.moveToFirst()) {
                        String existingID = emojiExistsCursor.getString(emojiExistsCursor.getColumnIndex("_id"));
                        database.update("ironicons_history", values, "_id=?", new String[]{existingID});
                        return Uri.withAppendedPath(IroniconContract.IroniconHistory.CONTENT_URI, existingID);
                    }
                } finally {
                    emojiExistsCursor.close();
                }

                // Listing all history ids oldest first lets the first row serve as the one to
                // overwrite.
                Cursor historyCursor = database.query("ironicons_history", new String[]{"_id"}, null, null, null, null, "date ASC");
                try {
                    // Reuse the oldest history row once the history is full
                    if (historyCursor.getCount() > IroniconsHelper.MAX_HISTORY_ITEMS) {
                        // The test is strictly greater, so the table grows to one row past the
                        // limit: with a limit of 50, the 51st entry is still inserted, and only
                        // the 52nd overwrites the oldest row.
                        if (historyCursor.moveToFirst()) {
                            long id1 = historyCursor.getLong(historyCursor.getColumnIndex("_id"));
                            values.put("_id", id1);
                            // replace writes the new values under the oldest row's _id, so that
                            // slot gets the new content and date.
                            database.replace("ironicons_history", null, values);
                            return ContentUris.withAppendedId(IroniconContract.IroniconHistory.CONTENT_URI, id1);
                        }
                    }
                } finally {
                    historyCursor.close();
                }

                // Below the limit, the entry is simply added.
                insertedID = database.insert("ironicons_history", null, values);

                return ContentUris.withAppendedId(IroniconContract.IroniconHistory.CONTENT_URI, insertedID);
        }
        return null;
    }

    /**
     * Caches the context and the database helper that the other entry points use; returning true
     * reports the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        mContext = getContext();
        dbHelper = DbHelper.getInstance(mContext);
        return true;
    }

    /**
     * Serves files by route: stored attachments and their thumbs, MMS payloads built in the cache
     * directory, a writable profile image, a generated image and a composed conversation
     * thumbnail. Unmatched routes throw FileNotFoundException, while the MMS routes return null
     * when they cannot produce their file.
     */
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Mode "r" opens read-only, and any other mode string opens for writing with create and
        // truncate. Only the two MMS routes use this; the others fix their own mode.
        int accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
        if (!TextUtils.equals(mode, "r")) {
            accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        File file;
        Bitmap bitmap;
        switch (IroniconContentProviderContract.sURIMatcher.match(uri)) {
            case IroniconContentProviderContract.ATTACHMENT_ID:
                Attachment attachment = getAttachment(ContentUris.parseId(uri));
                if (attachment == null) throw new FileNotFoundException();
                file = AttachmentHelper.getFile(mContext, attachment);
                if (file == null || !file.exists()) throw new FileNotFoundException();
                // Attachments always open read-only, whatever mode was asked for.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            case IroniconContentProviderContract.ATTACHMENT_THUMB_ID:
                attachment = getAttachment(ContentUris.parseId(uri));
                if (attachment == null) throw new FileNotFoundException();
                file = AttachmentHelper.getThumbFile(mContext, attachment);
                // Unlike the attachment route, the thumb file is not checked for existence;
                // ParcelFileDescriptor.open throws FileNotFoundException itself when it is
                // missing.
                if (file == null) throw new FileNotFoundException();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // For outgoing MMS, the message id comes from the URI and the cache file name from its
            // trimmed last segment.
            case IroniconContentProviderContract.MMS:
                String fileName = uri.getLastPathSegment();
                if (fileName == null) return null;
                fileName = fileName.trim();
                MessageContainer container = null;
                // Any failure to parse the id or to load the message ends in null rather than an
                // exception.
                try {
                    long id = ContentUris.parseId(uri);
                    container = MessageLoader.loadWithId(mContext, id);
                } catch (Exception ignored) {
                }
                if (container == null) return null;

                NetworkJobService.addLinksToMessage(container);

                // The file name depends only on the path segment, so every request for the same
                // message reaches the same cache file.
                file = new File(mContext.getCacheDir(), String.format(MMS_FILE, fileName));
                // Only outbox messages get bytes written; for other mailboxes an existing cache
                // file, if any, is opened as it is.
                if (container.getMailbox() == MessageContainer.Mailbox.MMS_OUTBOX) {
                    byte[] bytes = MmsMaker.getMmsBytes(mContext, container);
                    if (bytes == null) return null;
                    // An existing file is kept as it is, so a second request for the same message
                    // opens the earlier file and does not write the bytes again.
                    if (!file.exists()) {
                        FileOutputStream output;
                        try {
                            output = new FileOutputStream(file);
                            output.write(bytes);
                        } catch (IOException e) {
                            return null;
                        }
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return ParcelFileDescriptor.open(file, accessMode);
            // Builds a notify-response PDU for an incoming MMS from its transaction id, but only
            // when read reports are enabled; otherwise null is returned before anything is read.
            case IroniconContentProviderContract.NOTIFY_MMS:
                if (!new Preferences(mContext).getReadReport()) return null;
                fileName = uri.getLastPathSegment();
                fileName = fileName.trim();
                long id = ContentUris.parseId(uri);
                container = MessageLoader.loadWithId(mContext, id);
                if (container == null) {
                    return null;
                }
                file = new File(mContext.getCacheDir(), String.format(MMS_NOTIFY_FILE, fileName));
                // For other mailboxes, the cache file is opened without being written first.
                if (container.getMailbox() == MessageContainer.Mailbox.MMS_INBOX) {
                    NotifyRespInd indication;
                    try {
                        indication = new NotifyRespInd(18, container.getTransactionId().getBytes(), 129);
                    } catch (InvalidHeaderValueException e) {
                        return null;
                    }
                    // PduComposer serialises the indication, and a null result ends the request.
                    // Unlike the outbox route, the file is rewritten on every call.
                    byte[] bytes = new PduComposer(mContext, indication).make();
                    if (bytes == null) return null;
                    FileOutputStream output;
                    try {
                        output = new FileOutputStream(file);
                        output.write(bytes);
                    } catch (IOException e) {
                        return null;
                    }
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                return ParcelFileDescriptor.open(file, accessMode);
            // The profile image is opened read-write and created when absent, so a caller can fill
            // it; the requested mode is ignored.
            case IroniconContentProviderContract.PROFILE_TEMP:
                return ParcelFileDescriptor.open(new File(mContext.getFilesDir(), "temp_profile.jpeg"), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            // The text parameter is rendered to JPEG bytes, written over the single shared cache
            // file and reopened read-only; any IOException is reported as FileNotFoundException.
            case IroniconContentProviderContract.GENERATED:
                try {
                    String text = uri.getQueryParameter("text");
                    byte[] data = IroniconsHelper.loadBitmapBytes(mContext, text);
                    File output = new File(mContext.getCacheDir(), OUTPUT_NAME_JPEG);
                    OutputStream os = new FileOutputStream(output);
                    os.write(data);
                    os.close();
                    return ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException e) {
                    throw new FileNotFoundException();
                }
            // Composes a conversation thumbnail. Contacts parsed from numbers_param are drawn into
            // a cropped square of the shortcut size, placed at the padding offset on a purple
            // canvas of the final size, saved to a fixed cache file and opened read-only.
            case IroniconContentProviderContract.CONVERSTION_THUMBNIL:
                String contactIDList = uri.getQueryParameter("numbers_param");
                ContactList list = Contacts.parseQuickContacts(mContext, contactIDList);
                Options options = new Options();
                options.width = mContext.getResources().getDimensionPixelSize(R.dimen.shortcut_size);
                options.height = mContext.getResources().getDimensionPixelSize(R.dimen.shortcut_size);
                options.crop = true;
                options.fitExact = true;
                bitmap = BitmapRepository.get().decodeContacts(mContext, list, options);
                // BitmapFactory.Options only carries the target width and height to createBitmap
                // here.
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.outWidth = mContext.getResources().getDimensionPixelSize(R.dimen.shortcut_final_size);
                bitmapOptions.outHeight = mContext.getResources().getDimensionPixelSize(R.dimen.shortcut_final_size);
                Bitmap target = BitmapRepository.get().createBitmap(bitmapOptions);
                Canvas canvas = new Canvas(target);
                final float padding = mContext.getResources().getDimensionPixelSize(R.dimen.shortcut_final_padding);
                canvas.drawColor(mContext.getResources().getColor(R.color.ironicons_purple));
                // The padding moves the contacts bitmap the same distance from the left edge and
                // from the top edge.
                canvas.drawBitmap(bitmap, padding, padding, null);
                file = new File(mContext.getCacheDir(), CONTACT_THUMB);
                try {
                    AttachmentHelper.saveToDisk(file, target);
                } catch (IOException e) {
                    throw new FileNotFoundException();
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        throw new FileNotFoundException();
    }

    /**
     * Dispatches reads by route. Table routes pass the caller's projection, selection and sort
     * through, often ANDing in the id from the path. The attachment and generated routes build a
     * one-row MatrixCursor of media columns. The chooser and shortcut routes build ranking SQL
     * from the projection. Unmatched routes, and routes that break out, return null.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selArgs, String sortOrder) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();

        // A null projection becomes "*", so the media routes below can test projection[0] without
        // a null check.
        if (projection == null) {
            projection = new String[]{"*"};
        }

        final int matchType = IroniconContentProviderContract.sURIMatcher.match(uri);
        final String lastPathSegment = uri.getLastPathSegment();
        long id;
        // The last path segment is parsed once as a numeric id; -1 marks a missing or non-numeric
        // segment, and the routes that need an id break out to return null on it.
        if (lastPathSegment != null) {
            try {
                id = Long.parseLong(lastPathSegment);
            } catch (NumberFormatException e) {
                id = -1;
            }
        } else {
            id = -1;
        }
        // One timestamp fills every date column of a built row.
        final long now = System.currentTimeMillis();
        String selectionCopy;
        String[] selectionArgsCopy;
        switch (matchType) {
            case IroniconContentProviderContract.ATTACHMENT_ID:
                if (id == -1) break;
                Attachment attachment = getAttachment(id);
                if (attachment == null) return null;
                // A "*" in the first slot replaces the whole projection with four media columns:
                // display name, size, id and mime type.
                if (projection[0].equals("*")) {
                    projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
                }
                MatrixCursor result = new MatrixCursor(projection);
                Object[] values = new Object[projection.length];
                // Each requested column is matched ignoring case. The attachment's name fills both
                // the display name and data columns, dates get the current time, _id is 0,
                // orientation is a fixed string, and any other column gets an empty string.
                for (int index = 0; index < projection.length; index++) {
                    if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DISPLAY_NAME) == 0) {
                        values[index] = attachment.getName();
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.SIZE) == 0) {
                        values[index] = attachment.getSize();
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATA) == 0) {
                        values[index] = attachment.getName();
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.MIME_TYPE) == 0) {
                        values[index] = attachment.getMimeType();
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATE_ADDED) == 0) {
                        values[index] = now;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATE_MODIFIED) == 0) {
                        values[index] = now;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATE_TAKEN) == 0) {
                        values[index] = now;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns._ID) == 0) {
                        values[index] = 0;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.Images.ImageColumns.ORIENTATION) == 0) {
                        values[index] = "vertical";
                    } else {
                        values[index] = "";
                    }
                }
                result.addRow(values);
                return result;
            // Calls the same loader that openFile uses for this route, to get the byte size
            // reported in the size column.
            case IroniconContentProviderContract.GENERATED:
                String text = uri.getQueryParameter("text");
                byte[] data = IroniconsHelper.loadBitmapBytes(mContext, text);
                long size = data.length;
                // Here "*" expands to five columns, adding data to the four used for attachments.
                if (projection[0].equals("*")) {
                    projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
                }
                result = new MatrixCursor(projection);
                values = new Object[projection.length];
                for (int index = 0; index < projection.length; index++) {
                    if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DISPLAY_NAME) == 0) {
                        values[index] = OUTPUT_NAME_JPEG;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.SIZE) == 0) {
                        values[index] = size;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.MIME_TYPE) == 0) {
                        values[index] = "image/jpg";
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATA) == 0) {
                        values[index] = OUTPUT_NAME_JPEG;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATE_ADDED) == 0) {
                        values[index] = now;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATE_MODIFIED) == 0) {
                        values[index] = now;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATE_TAKEN) == 0) {
                        values[index] = now;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns._ID) == 0) {
                        values[index] = 0;
                    } else if (projection[index].compareToIgnoreCase(MediaStore.Images.ImageColumns.ORIENTATION) == 0) {
                        values[index] = "vertical";
                    } else if (projection[index].compareToIgnoreCase(MediaStore.MediaColumns.DATA) == 0) {
                        values[index] = data;
                    } else {
                        values[index] = "";
                    }
                }
                result.addRow(values);
                return result;
            // Reads one message by the id in the path, ANDed with any caller selection.
            case IroniconContentProviderContract.MESSAGE:
                if (id == -1) break;
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "_id=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND _id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("threads", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            // Without contacts_param, this lists summaries joined with their names. With it, this
            // lists messages rather than summaries, limited to those whose numbers equal the
            // parameter.
            case IroniconContentProviderContract.CONVERSATIONS:
                String contacts = uri.getQueryParameter("contacts_param");
                if (TextUtils.isEmpty(contacts)) {
                    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                    queryBuilder.setTables("conversations LEFT OUTER JOIN conversation_names ON _id=names_thread_id");
                    return queryBuilder.query(database, projection, selection, selArgs, null, null, sortOrder);
                } else {
                    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                    queryBuilder.setTables("threads LEFT OUTER JOIN conversation_names ON thread_id=names_thread_id");
                    // appendWhereEscapeString quotes the parameter as an SQL string literal, so
                    // its value cannot change the WHERE text around it.
                    queryBuilder.appendWhere("numbers=");
                    queryBuilder.appendWhereEscapeString(contacts);
                    return queryBuilder.query(database, projection, selection, selArgs, null, null, sortOrder);
                }
            case IroniconContentProviderContract.THREADS:
                return database.query("threads", projection, selection, selArgs, null, null, sortOrder);
            // Returns the id generateThreadId would choose for thread_id_param in a one-column
            // cursor, without storing anything, so callers can learn a thread's id before
            // inserting.
            case IroniconContentProviderContract.GENERATE_THREAD_ID:
                String numbers = uri.getQueryParameter("thread_id_param");
                if (numbers == null) return null;
                long realId = generateThreadId(database, numbers);

                MatrixCursor realIdCursor = new MatrixCursor(new String[]{"_id"});
                realIdCursor.addRow(new Long[]{realId});
                return realIdCursor;
            // Here the path id is a message id, matched against the attachments' message_id.
            case IroniconContentProviderContract.ATTACHMENT_LIST:
                if (id == -1) break;
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "message_id=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND message_id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("attachments", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            case IroniconContentProviderContract.ATTACHMENT:
            case IroniconContentProviderContract.ATTACHMENTS:
                return database.query("attachments", projection, selection, selArgs, null, null, sortOrder);
            // Returns every column of one attachment; the caller's projection, selection and sort
            // are ignored.
            case IroniconContentProviderContract.ATTACHMENT_FETCHER:
                if (id == -1) break;
                return database.query("attachments", new String[]{"*"}, "_id=?", new String[]{lastPathSegment}, null, null, null);
            // Hands out a counter for naming attachment files. The stored next_name is read,
            // incremented, written back, and the incremented value is returned. The first call
            // stores 1 and returns 0; later calls return 2, then 3, and so on.
            case IroniconContentProviderContract.ATTACHMENT_FILENAME:
                Cursor cursor1 = database.query("attachment_name", new String[]{"next_name"}, null, null, null, null, null);
                long nextName = 0;
                try {
                    if (cursor1.moveToFirst()) {
                        nextName = cursor1.getLong(0);
                        nextName++;
                        ContentValues values2 = new ContentValues();
                        values2.put("next_name", nextName);
                        database.update("attachment_name", values2, null, null);
                    } else {
                        // With no counter row yet, one is created holding 1, while nextName stays
                        // 0 for this call.
                        ContentValues values2 = new ContentValues();
                        values2.put("next_name", 1);
                        database.insert("attachment_name", null, values2);
                    }
                } finally {
                    cursor1.close();
                }

                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"next_name"});
                matrixCursor.addRow(new Object[]{nextName});
                return matrixCursor;
            // Here the path id is a thread id, matched against the attachments' thread_id.
            case IroniconContentProviderContract.ATTACHMENT_THREAD_ID:
                if (id == -1) break;
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "thread_id=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND thread_id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("attachments", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            // Lists ironicons by the caller's selection alone.
            case IroniconContentProviderContract.IRONICON:
                return database.query("ironicons", projection, selection, selArgs, null, null, sortOrder);
            case IroniconContentProviderContract.CATEGORY:
                return database.query("ironicons_categories", projection, selection, selArgs, null, null, sortOrder);
            // Reads one category by the id in the path, ANDed with any caller selection.
            case IroniconContentProviderContract.CATEGORY_ID:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "_id=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND _id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("ironicons_categories", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            // Ironicons are addressed by codepoint, so this route does not require the segment to
            // be numeric.
            case IroniconContentProviderContract.IRONICON_ID:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "codepoint=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND codepoint=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("ironicons", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            // Lists a category's ironicons, ANDing the category id from the path into any caller
            // selection.
            case IroniconContentProviderContract.ICONS_CATEGORY_ID:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "category=?";
                    selectionArgsCopy = new String[]{lastPathSegment};
                } else {
                    selectionCopy = selection + " AND category=?";
                    ArrayList<String> args = new ArrayList<>();
                    Collections.addAll(args, selArgs);
                    args.add(lastPathSegment);

                    selectionArgsCopy = new String[args.size()];
                    args.toArray(selectionArgsCopy);
                }
                final Cursor listCursor = database.query("ironicons", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
                final Context context = mContext;
                // The cursor watches the category's icons URI, so its owner can requery when that
                // URI is notified.
                listCursor.setNotificationUri(context.getContentResolver(), Uri.withAppendedPath(IroniconContract.Category.Icons.CONTENT_URI, lastPathSegment));
                return listCursor;
            // Returns the ids of soft-deleted messages that carry attachments; the caller's
            // arguments are ignored.
            case IroniconContentProviderContract.ATTACHMENTS_DELETED:
                return database.query("threads", new String[]{"_id"}, "deleted=? AND attachments=?", new String[]{"1", "1"}, null, null, null);
            // Groups soft-deleted messages by thread, so one row comes back per thread.
            case IroniconContentProviderContract.THREADS_DELETED:
                return database.query("threads", projection, "deleted=1", null, "thread_id", null, sortOrder);
            // Orders summaries by message count, largest first; the caller's sort order is
            // ignored.
            case IroniconContentProviderContract.CONVERSATION_COUNT:
                return database.query("conversations", projection, selection, selArgs, null, null, "count DESC");
            // Reads the drafts of the thread in the path. The draft test is bracketed after any
            // caller selection, and no sort is applied.
            case IroniconContentProviderContract.DRAFT:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "thread_id=? AND gcm_status=?";
                    selectionArgsCopy = new String[]{lastPathSegment, String.valueOf(6)};
                } else {
                    selectionCopy = selection + " AND (thread_id=? AND gcm_status=?)";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(lastPathSegment);
                    selectionArgsList.add(String.valueOf(6));

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("threads", projection, selectionCopy, selectionArgsCopy, null, null, null);
            // Lists name rows by the caller's selection alone.
            case IroniconContentProviderContract.CONVERSATION_DATA:
                return database.query("conversation_names", projection, selection, selArgs, null, null, sortOrder);
            // Uses the parsed id rather than the raw segment, so a non-numeric segment is matched
            // as names_thread_id -1.
            case IroniconContentProviderContract.CONVERSATION_DATA_WITH_ID:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "names_thread_id=?";
                    selectionArgsCopy = new String[]{String.valueOf(id)};
                } else {
                    selectionCopy = selection + " AND names_thread_id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(String.valueOf(id));

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                return database.query("conversation_names", projection, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            // History always comes newest first; the caller's sort order is ignored.
            case IroniconContentProviderContract.HISTORY:
                return database.query("ironicons_history", projection, selection, selArgs, null, null, "date DESC");
            // Lists only categories that still hold at least one ironicon with status 0, one row
            // per category through GROUP BY, highest id first.
            case IroniconContentProviderContract.CATEGORIES:
                return database.rawQuery("SELECT a.* " +
                        "FROM ironicons_categories AS a " +
                        "INNER JOIN ironicons AS b " +
                        "ON a._id=b.category " +
                        "WHERE (b.category IS NOT NULL AND b.status=0) " +
                        "GROUP BY a._id " +
                        "ORDER BY _id DESC", null);
            // Like GENERATE_THREAD_ID, but looks only in conversation_names, so an unknown
            // recipient string yields a row holding -1.
            case IroniconContentProviderContract.GET_THREAD_ID:
                numbers = uri.getQueryParameter("thread_id_param");
                if (numbers == null) return null;
                long convID = getThreadId(database, numbers);

                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                cursor.addRow(new Long[]{convID});
                return cursor;
            // Finds messages whose subject or text contains search_param, ignoring case; an empty
            // or absent parameter returns null.
            case IroniconContentProviderContract.CONVERSATION_SEARCH:
            case IroniconContentProviderContract.THREAD_SEARCH:
                String searchQuery = uri.getQueryParameter("search_param");
                if (TextUtils.isEmpty(searchQuery)) {
                    return null;
                }
                // The term is wrapped in % wildcards, so hello becomes %hello%; a % or _ inside
                // the term also acts as a LIKE wildcard.
                searchQuery = "%" + searchQuery.toLowerCase() + "%";
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "subject LIKE ? COLLATE NOCASE OR text LIKE ? COLLATE NOCASE";
                    selectionArgsCopy = new String[]{searchQuery, searchQuery};
                } else {
                    // The two LIKE tests are bracketed, so the caller's selection applies to both.
                    selectionCopy = selection + " AND (subject LIKE ? COLLATE NOCASE OR text LIKE ? COLLATE NOCASE)";
                    ArrayList<String> args = new ArrayList<>();
                    Collections.addAll(args, selArgs);
                    args.add(searchQuery);
                    args.add(searchQuery);

                    selectionArgsCopy = new String[args.size()];
                    args.toArray(selectionArgsCopy);
                }

                return database.query("threads", new String[]{"*"}, selectionCopy, selectionArgsCopy, null, null, sortOrder);
            // Ranks up to four threads by how many recently sent messages in them carry a matching
            // attachment. search_term is a mime type: text/plain matches link attachments within
            // 90 days, and any other type matches attachments of the same major type within 365
            // days.
            case IroniconContentProviderContract.CHOOSER_TARGET:
                String searchTerm = uri.getQueryParameter("search_term");
                if (searchTerm == null) return null;
                // The projection must pass isColumnNameList, because its names are spliced into
                // the SQL below.
                if (!isColumnNameList(projection)) return null;

                // The plain-text test ignores case, so TEXT/PLAIN selects the link branch too.
                final boolean plainText = searchTerm.equalsIgnoreCase("text/plain");
                // Only the major type is kept, as a LIKE prefix: image/png becomes image%.
                searchTerm = searchTerm.substring(0, searchTerm.indexOf("/")) + "%";

                StringBuilder arrays = new StringBuilder();
                for (int i = 0; i < projection.length; i++) {
                    // Each column is prefixed with the threads alias a, so _id becomes a._id.
                    arrays.append("a.").append(projection[i]);
                    if (i == projection.length - 1) continue;
                    arrays.append(", ");
                }
                String attachmentQuery;
                attachmentQuery = "SELECT " + arrays.toString() + ", " +
                        "COUNT(*) AS count " +
                        "FROM threads AS a " +
                        "INNER JOIN (" +
                        "SELECT message_id " +
                        "FROM attachments " +
                        "WHERE ";

                // The window starts at 1000 ms and is multiplied up to days: 1000*60*60*24*90 =
                // 7,776,000,000 ms for links, and 1000*60*60*24*365 = 31,536,000,000 ms otherwise.
                long limit = 1000L;
                String[] attachmentArgs;
                if (plainText) {
                    // Link attachments are recognised by a non-empty link_location; no argument is
                    // bound, so attachmentArgs stays null.
                    attachmentQuery += "link_location!=''";
                    limit *= 60L;
                    limit *= 60L;
                    limit *= 24L;
                    limit *= 90L;
                    attachmentArgs = null;
                } else {
                    // The prefix from search_term is bound as the only argument.
                    attachmentQuery += "mimetype LIKE ?";
                    limit *= 60L;
                    limit *= 60L;
                    limit *= 24L;
                    limit *= 365L;
                    attachmentArgs = new String[]{searchTerm};
                }

                // The cutoff is spliced in as a number, and only rows whose sender equals the
                // fixed literal count. The count is taken over joined attachment rows, so a
                // message with two matching attachments counts twice.
                attachmentQuery += ") AS b " +
                        "ON a._id = b.message_id " +
                        "AND a.date>" + (System.currentTimeMillis() - limit) + " " +
                        "AND a.sender='<self-token>' " +
                        "GROUP BY a.thread_id " +
                        "ORDER BY count DESC " +
                        "LIMIT 4";

                return database.rawQuery(attachmentQuery, attachmentArgs);
            // Ranks up to four threads by how many messages they hold from the fixed sender
            // literal in the last 30 days (1000*60*60*24*30 = 2,592,000,000 ms). Each row carries
            // that count plus the requested columns of one message in the thread.
            case IroniconContentProviderContract.SHORTCUT_TARGETS:
                if (!isColumnNameList(projection)) return null;
                StringBuilder array = new StringBuilder();
                for (int i = 0; i < projection.length; i++) {
                    array.append(projection[i]);
                    if (i == projection.length - 1) continue;
                    array.append(", ");
                }
                // The projection columns are spliced unqualified, since threads is the only table
                // in this query.
                String query = "SELECT COUNT('*') AS count, " + array.toString() + " " +
                        "FROM threads " +
                        "WHERE date>" + (System.currentTimeMillis() - 1000L * 60L * 60L * 24L * 30L) + " " +
                        "AND sender='<self-token>' " +
                        "GROUP BY thread_id " +
                        "ORDER BY count DESC " +
                        "LIMIT 4";
                return database.rawQuery(query, null);
        }
        return null;
    }

    /**
     * Updates by route, ANDing the path id into the caller's selection where a route addresses one
     * row. Only MESSAGE may rebuild a summary, and CONVERSATION_DATA inserts when no name row
     * exists yet.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        int rows = 0;
        String path = uri.getLastPathSegment();
        String selectionCopy;
        String[] selectionArgsCopy;
        switch (IroniconContentProviderContract.sURIMatcher.match(uri)) {
            case IroniconContentProviderContract.ATTACHMENT_ID:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "_id=?";
                    selectionArgsCopy = new String[]{String.valueOf(path)};
                } else {
                    selectionCopy = selection + " AND _id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(String.valueOf(path));

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                rows = database.update("attachments", values, selectionCopy, selectionArgsCopy);
                break;
            case IroniconContentProviderContract.ATTACHMENT:
                // Updates attachments by the caller's selection alone.
                return database.update("attachments", values, selection, selArgs);
            case IroniconContentProviderContract.IRONICON_ID:
                // Ironicons are updated by the codepoint in the path alone; the caller's selection
                // is ignored.
                return database.update("ironicons", values, "codepoint=?", new String[]{path});
            case IroniconContentProviderContract.CONVERSATIONS:
                // Writes summary rows directly; the next updateConversation for that thread
                // overwrites them.
                return database.update("conversations", values, selection, selArgs);
            case IroniconContentProviderContract.MESSAGE:
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "_id=?";
                    selectionArgsCopy = new String[]{path};
                } else {
                    selectionCopy = selection + " AND _id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(path);

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                rows = database.update("threads", values, selectionCopy, selectionArgsCopy);

                // The summary is rebuilt only when the values carry both thread_id and _id; an
                // update that changes, say, only the read state leaves conversations unchanged.
                Long id = values.getAsLong("thread_id");
                Long messageID = values.getAsLong("_id");
                if (id != null && messageID != null) {
                    updateConversation(id, true);
                }
                break;
            // Updates every message of the thread in the path; no summary rebuild follows.
            case IroniconContentProviderContract.CONVERSATIONS_ID:
                // Null values return 1 without writing anything.
                if (values == null) return 1;
                if (TextUtils.isEmpty(selection)) {
                    selectionCopy = "thread_id=?";
                    selectionArgsCopy = new String[]{path};
                } else {
                    selectionCopy = selection + " AND thread_id=?";
                    ArrayList<String> selectionArgsList = new ArrayList<>();
                    Collections.addAll(selectionArgsList, selArgs);
                    selectionArgsList.add(String.valueOf(path));

                    selectionArgsCopy = new String[selectionArgsList.size()];
                    selectionArgsList.toArray(selectionArgsCopy);
                }
                rows = database.update("threads", values, selectionCopy, selectionArgsCopy);
                break;
            case IroniconContentProviderContract.CONVERSATION_DATA:
                // Upserts keyed by the names_thread_id in values. A missing id returns 0, and a
                // missing row is inserted, reporting 1.
                id = values.getAsLong("names_thread_id");
                if (id == null) return 0;
                Cursor cursor = database.query("conversation_names", new String[]{"names_thread_id"}, "names_thread_id=?", new String[]{String.valueOf(id)}, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        // An existing row is updated through the caller's selection, not by the id
                        // that was checked.
                        return database.update("conversation_names", values, selection, selArgs);
                    }
                } finally {
                    cursor.close();
                }
                database.insert("conversation_names", null, values);
                rows = 1;
                break;
        }
        return rows;
    }

    /**
     * Copies the summary query's row into conversations. The latest message supplies recipients,
     * id, numbers, date, text, subject and the attachments flag, and the thread supplies its
     * message count. The row is updated when one exists with this thread id and inserted
     * otherwise, and the observer is told only when asked.
     */
    private void updateConversation(Cursor countCursor, boolean notifyChange) {
        final SQLiteDatabase databaseWriter = dbHelper.getWritableDatabase();
        ContentValues converationValues = new ContentValues();
        converationValues.put("recipients", countCursor.getString(countCursor.getColumnIndex("recipients")));
        converationValues.put("message_id", countCursor.getLong(countCursor.getColumnIndex("_id")));
        converationValues.put("numbers", countCursor.getString(countCursor.getColumnIndex("numbers")));
        long threadId = countCursor.getLong(countCursor.getColumnIndex("thread_id"));
        converationValues.put("_id", threadId);
        converationValues.put("date", countCursor.getLong(countCursor.getColumnIndex("date")));
        converationValues.put("message", countCursor.getString(countCursor.getColumnIndex("text")));
        converationValues.put("count", countCursor.getLong(countCursor.getColumnIndex("count")));
        // The draft flag depends only on the latest message: 1 when its gcm_status is 6, else 0.
        converationValues.put("draft", (countCursor.getLong(countCursor.getColumnIndex("gcm_status")) == 6L) ? 1 : 0);
        converationValues.put("has_attachments", countCursor.getInt(countCursor.getColumnIndex("attachments")));
        // The read column receives the unread count, so a thread with 3 unread messages stores 3
        // here and one with none stores 0.
        converationValues.put("read", countCursor.getLong(countCursor.getColumnIndex("unread_messages")));
        // A soft-deleted summary is revived whenever its thread is rebuilt.
        converationValues.put("deleted", 0);
        converationValues.put("subject", countCursor.getString(countCursor.getColumnIndex("subject")));

        Cursor existsCursor = databaseWriter.query("conversations", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(threadId)}, null, null, null);
        try {
            if (existsCursor.moveToFirst()) {
                databaseWriter.update("conversations", converationValues, "_id=?", new String[]{String.valueOf(threadId)});
            } else {
                databaseWriter.insert("conversations", null, converationValues);
            }
        } finally {
            existsCursor.close();
        }
        if (notifyChange) {
            DatabaseObserver.getInstance().threadUpdated(threadId);
        }
    }

}
