/*
 * Represents a group entry in a contact list. It carries a group id and a list of distinct integer
 * ids added through addContact, reports itself as mobile, and renders only a localized group label
 * for sending. It produces empty text for compose and MMS and inserts nothing into the contacts
 * provider. When parcelled, its fields go into a Bundle alongside the base class data.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class ContactGroup extends Contact {
	private int mGroupId;
	private final ArrayList<Integer> mRawIds;

    private static final String RAW_IDS = "raw_ids";
    private static final String GROUP_ID = "group_id";

	ContactGroup() {
		mRawIds = new ArrayList<>();
	}

	@Override
	public String composeForSend(Context context) {
		// The angle brackets stay empty, so the result is "<group label> <>;".
		return String.format("%s <%s>;", context.getResources().getString(R.string.group), "");
	}

	@Override
	public String composeForSort() {
        // The group id is appended so that groups sharing a name get distinct keys. For example,
        // name "Team" with id 7 gives "Team(7)".
        return getName() + "(" + mGroupId + ")";
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares getContactId, not mGroupId.
		return o != null && o instanceof ContactGroup
				&& ((ContactGroup) o).getContactId() == getContactId();
	}

	int getGroupId() {
		return mGroupId;
	}

	@Override
	public String getType(Context context) {
		return context.getResources().getString(R.string.group);
	}

	@Override
	public boolean isMobile() {
		return true;
	}

	ContactGroup addContact(int id) {
		// An id already present is ignored, so each id is stored once; contains compares the boxed
		// Integer values.
		if (!mRawIds.contains(id)) {
			mRawIds.add(id);
		}
		return this;
	}

	ContactGroup setGroupId(int groupId) {
		mGroupId = groupId;
		return this;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        writeToParcel(bundle);
        bundle.putIntegerArrayList(RAW_IDS, mRawIds);
        bundle.putInt(GROUP_ID, mGroupId);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public ContactGroup createFromParcel(Parcel in) {
            return new ContactGroup(in);
        }

        public Contact[] newArray(int size) {
            return new ContactGroup[size];
        }
    };
    ContactGroup(Parcel in) {
        Bundle bundle = in.readBundle(ContactGroup.class.getClassLoader());
        init(bundle);
        // The list is taken from the bundle, which is why mRawIds is assigned here instead of
        // being created as in the no-argument constructor.
        mRawIds = bundle.getIntegerArrayList(RAW_IDS);
        mGroupId = bundle.getInt(GROUP_ID);
    }

	@Override
	public ContactGroup clone() {
        ContactGroup contact = new ContactGroup();
        clone(contact);
        return contact;
	}

	@Override
	public Uri insertIntoContacts(Context context) {
		return null;
	}

	@Override
	public String compose(Context context) {
		return "";
	}

	@Override
	public String composeForMms(Context context) {
		return "";
	}
}
