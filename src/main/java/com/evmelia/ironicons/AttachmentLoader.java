/*
 * Builds Attachment objects from content provider rows. The cursor-based load maps each column by
 * name, and each of the other loaders queries a provider URI and passes the rows through it. The
 * two loadAllAttachments overloads return open cursors that the caller must close.
 * loadWithMessageId, loadFirstAttachment and load by id close their cursors before they return.
 */
package com.evmelia.ironicons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class AttachmentLoader {

	private AttachmentLoader() {

	}

	static Cursor loadAllAttachments(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// Leaves out vCard rows, rows whose local_file equals any of the four listed values, and
		// rows whose status equals the last value; rows come oldest first by date.
		String selection = "mimetype!=? AND local_file!=? AND local_file!=? AND local_file!=? AND local_file!=? AND status!=?";
		String selection2 = "date ASC";
		return contentResolver.query(ConversationContract.ATTACHMENTS_URI, null, selection,
				new String[]{"text/x-vCard", String.valueOf(3),
						String.valueOf(6), String.valueOf(11),
						String.valueOf(10),
						String.valueOf(2)}, selection2);
	}

	static Cursor loadAllAttachments(Context context, long threadId) {
		ContentResolver contentResolver = context.getContentResolver();
		// Uses the same filters as the overload above except the vCard one, against the thread
		// attachments URI with the thread id appended.
		Uri uri = Uri.withAppendedPath(ThreadContract.ATTACHMENTS_URI, String.valueOf(threadId));
		String selection = "local_file!=? AND local_file!=? AND local_file!=? AND local_file!=? AND status!=?";
		String order = "date ASC";
		return contentResolver.query(uri, null, selection,
				new String[]{String.valueOf(3),
						String.valueOf(6), String.valueOf(11),
						String.valueOf(10),
						String.valueOf(2)}, order);
	}

	static AttachmentList loadWithMessageId(Context context, long messageId) {
		ContentResolver contentResolver = context.getContentResolver();
		AttachmentList list = new AttachmentList();
		// Rows come in id order and go through addAttachment, so equal attachments collapse into
		// the first one.
		Uri uri = Uri.withAppendedPath(ConversationContract.ATTACHMENTS_URI, String.valueOf(messageId));
		String order = BaseColumns._ID + " ASC";
		Cursor cursor = contentResolver.query(uri, null, null, null, order);
		try {
			while (cursor.moveToNext()) {
				list.addAttachment(load(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static Attachment loadFirstAttachment(Context context, long messageId) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ConversationContract.ATTACHMENTS_URI, String.valueOf(messageId));
		Cursor cursor = contentResolver.query(uri, null, null, null, BaseColumns._ID + " ASC");
		// Returns the first row in id order that has a non-empty thumb and is not a vCard. Returns
		// null when no row qualifies or the query gives no cursor.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Attachment attachment = load(cursor);
				if (!TextUtils.isEmpty(attachment.getThumb()) && !attachment.isVCard()) {
					cursor.close();
					return attachment;
				}
			}
			cursor.close();
		}
		return null;
	}

	public static Attachment load(Context context, long id) {
		Attachment attachment;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(AttachmentContract.FETCHER_URI, String.valueOf(id));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		try {
			// Only the first row is used; an empty result gives null.
			if (cursor.moveToFirst()) {
				attachment = load(cursor);
			} else {
				attachment = null;
			}
		} finally {
			cursor.close();
		}
		return attachment;
	}

	public static Attachment load(Cursor cursor) {
		// Each column is looked up by name, so the cursor must contain all of them.
		int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		long messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
		String localLocation = cursor.getString(cursor.getColumnIndex("location"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		String linkLocation = cursor.getString(cursor.getColumnIndex("link_location"));
		String uriLocation = cursor.getString(cursor.getColumnIndex("uri"));
		int fileType = cursor.getInt(cursor.getColumnIndex("local_file"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		String mimetype = cursor.getString(cursor.getColumnIndex("mimetype"));
		long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
		String uploadedLocation = cursor.getString(cursor.getColumnIndex("uploaded_location"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String description = cursor.getString(cursor.getColumnIndex("description"));
		int orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
		int size = cursor.getInt(cursor.getColumnIndex("size"));
		// Both boolean flags are true only when the stored value is 1.
		boolean isAttachment = cursor.getInt(cursor.getColumnIndex("ironicons_attachment")) == 1;
		String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
		boolean nsfw = cursor.getInt(cursor.getColumnIndex("nsfw")) == 1;
		Attachment attachment = new Attachment();
		attachment.setId(id);
		attachment.setDate(date);
		attachment.setType(fileType);
		attachment.setLinkLocation(linkLocation);
		// The uri column is parsed only for URI-type rows; rows of other types get no Uri here.
		if (fileType == Attachment.Type.URI) {
			attachment.setUri(Uri.parse(uriLocation));
		}
		attachment.setLocation(localLocation);
		attachment.setStatus(status);
		attachment.setMimeType(mimetype);
		attachment.setThreadId(threadId);
		attachment.setMessageId(messageId);
		attachment.setUploadedLocation(uploadedLocation);
		attachment.setThumb(thumb);
		attachment.setTitle(title);
		attachment.setDescription(description);
		attachment.setOrientation(orientation);
		attachment.setSize(size);
		attachment.setIsIroniconsAttachment(isAttachment);
		attachment.setNsfw(nsfw);
		return attachment;
	}
}
