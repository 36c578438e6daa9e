/*
 * Keeps an ordered list of attachments with no equal entries and gives each new one a number from
 * a running counter. Adding and merging go through synchronized methods that compare entries with
 * equals; reading, removing and clearing are not synchronized. The list can be written out as a
 * JSON array, copied shallowly, and passed through a Parcel as a Bundle that holds the list and
 * the counter.
 */
package com.evmelia.ironicons;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentList implements Iterable<Attachment>, Parcelable {

	private static final String ATTACHMENTS = "attachments";
	private static final String INDEX = "index";

	/**
	 * Returned by addAttachment when the argument is null.
	 */
	private static final int NULL_ATTACHMENT = -2;

	private ArrayList<Attachment> attachments;
	/**
	 * Next number to hand out; clear and removeAttachment leave it unchanged, so numbering carries
	 * on after them.
	 */
	private int index;

	public AttachmentList() {
		attachments = new ArrayList<Attachment>();
		index = 0;
	}

	/**
	 * For an entry equal to one already held, returns that entry's stored number. For a new entry,
	 * stores the counter on it and returns the counter after the increment: on an empty list the
	 * entry gets 0 and the call returns 1.
	 */
	public synchronized int addAttachment(Attachment attachment) {
		if (attachment == null) {
			return NULL_ATTACHMENT;
		}
		for (Attachment existing : attachments) {
			if (existing.equals(attachment)) {
				return existing.getIndex();
			}
		}
		attachment.setIndex(index++);
		attachments.add(attachment);
		return index;
	}

	synchronized void addAttachments(AttachmentList attachmentList) {
		// Merging a list into itself returns at once.
		if (this == attachmentList) {
			return;
		}
		for (Attachment attachment : attachmentList) {
			addAttachment(attachment);
		}
	}

	public void clear() {
		this.attachments.clear();
	}

	/**
	 * Looks up by list position, not by stored number; a position out of range gives null.
	 */
	Attachment getAttachment(int index) {
		if (index < attachments.size() && index >= 0) {
			return attachments.get(index);
		} else {
			return null;
		}
	}

	@NonNull
	@Override
	public Iterator<Attachment> iterator() {
		return attachments.iterator();
	}

	JSONArray jsonList() {
		JSONArray array = new JSONArray();
		for (Attachment attachment : attachments) {
			// Writes only entries that are not link, web or map types, using the keys that
			// AttachmentParser.parse reads back; an entry whose put fails is dropped.
			if (!attachment.isLinkType() && !attachment.isWebType() && !attachment.isMapType()) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("location", attachment.getUploadedLocation());
					obj.put("mimetype", attachment.getMimeType());
					obj.put("size", attachment.getSize());
					array.put(obj);
				} catch (JSONException e) {

				}
			}
		}
		return array;
	}

	void removeAttachment(Attachment attachment) {
		attachments.remove(attachment);
	}

	public int size() {
		return attachments.size();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(ATTACHMENTS, attachments);
		bundle.putInt(INDEX, index);
		parcel.writeBundle(bundle);
	}

	@NonNull
	@Override
	public AttachmentList clone() {
		AttachmentList attachmentList  = new AttachmentList();
		attachmentList.attachments = new ArrayList<>(attachments);
		attachmentList.index = index;
		return attachmentList;
	}

	public static final Parcelable.Creator<AttachmentList> CREATOR =
			new Parcelable.Creator<AttachmentList>() {

		@Override
		public AttachmentList createFromParcel(Parcel parcel) {
			return new AttachmentList(parcel);
		}

		@Override
		public AttachmentList[] newArray(int len) {
			return new AttachmentList[len];
		}

	};

	public AttachmentList(Parcel parcel) {
		// Reads with this class's loader so the Attachment entries in the Bundle can be rebuilt; a
		// null Bundle gives an empty list with counter 0.
		Bundle bundle = parcel.readBundle(getClass().getClassLoader());
		if (bundle == null) {
			attachments = new ArrayList<Attachment>();
			index = 0;
		} else {
			attachments = bundle.getParcelableArrayList(ATTACHMENTS);
			index = bundle.getInt(INDEX);
		}
	}
}
