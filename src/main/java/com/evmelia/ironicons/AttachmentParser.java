/*
 * Creates Attachment objects from two sources. One is a JSON array of remote files, which are
 * saved to the database and gathered into an AttachmentList. The other is a single Uri, whose
 * scheme decides the type and size, and whose MIME type comes from the provider or from the path
 * extension.
 */
package com.evmelia.ironicons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AttachmentParser {

	static final String FILENAME = "filename";

	public static AttachmentList parse(Context context, String jsonString) {
		AttachmentList attachments = new AttachmentList();
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				// A failure while parsing the array or reading an element is logged, and the
				// entries gathered before it are still returned.
				JSONArray array = new JSONArray(jsonString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Attachment attachment = new Attachment();
					try {
						// getString throws when location or mimetype is missing, which skips only
						// that element; size is optional.
						if (!TextUtils.isEmpty(obj.getString("location"))) {
							attachment.setLocation(obj.getString("location"));
							attachment.setMimeType(obj.getString("mimetype"));
							try {
								attachment.setSize(obj.getLong("size"));
							} catch (JSONException ex) {

							}
							attachment.setType(Attachment.Type.WEB);
							attachment.setStatus(Attachment.Status.READY_TO_DOWNLOAD);
							// Each entry is stored as a web file ready to download before it joins
							// the list.
							AttachmentHelper.saveToDb(context, attachment);
							attachments.addAttachment(attachment);
						}
					} catch (JSONException ignoreException) {

					}
				}
			} catch (JSONException e) {
				ErrorLogger.startLogger(context, e);
			}
		}
		return attachments;
	}

	static Attachment parseAttachment(Context context, Uri uri) {
		if (uri == null || uri.getPath() == null || context == null) {
			return null;
		}
		Attachment attachment = new Attachment();
		String scheme = uri.getScheme();
		// A missing scheme is treated like content. The size comes from the provider's size
		// column, or from the file at the Uri path when that column is absent.
		if (scheme == null || scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			attachment.setUri(uri);
			attachment.setType(Attachment.Type.URI);
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (columnIndex > -1) {
						attachment.setSize(cursor.getInt(columnIndex));
					} else {
						File attachmentFile = new File(uri.getPath());
						if (attachmentFile.exists()) {
							attachment.setSize(attachmentFile.length());
						}
					}
				}
				cursor.close();
			}
		} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
			attachment.setLocation(uri.getPath());
			attachment.setType(Attachment.Type.LOCAL_STORAGE);
			File attachmentFile = new File(uri.getPath());
			attachment.setSize(attachmentFile.length());
		} else if (scheme.equals("http") || scheme.equals("https")) {
			attachment.setLocation(uri.toString());
			attachment.setType(Attachment.Type.WEB);
		}
		String mimeType = context.getContentResolver().getType(uri);
		// A null or generic type falls back to the path extension, with iron and iro mapped to the
		// app's own types.
		if (mimeType == null || "application/octet-stream".equals(mimeType) || "application/force-download".equals(mimeType)) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
			switch (extension) {
				case "iron":
					mimeType = "application/ironicons_zip";
					break;
				case "iro":
					mimeType = "text/ironicons";
					break;
				default:
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					break;
			}
		}
		if (mimeType != null && mimeType.equals("image/jpg")) {
			mimeType = "image/jpeg";
		}
		// Without a usable type the Uri is rejected with null.
		if (TextUtils.isEmpty(mimeType)) {
			return null;
		} else {
			attachment.setMimeType(mimeType);
		}
		if (attachment.isImageType()) {
			attachment.setOrientation(ImageHelper.getOrientation(context, uri));
		}
		// Each accepted Uri is marked as already downloaded.
		attachment.setStatus(Attachment.Status.DOWNLOADED);
		return attachment;
	}
}
