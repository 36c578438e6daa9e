/*
 * Represents an unknown contact. It displays the localized unknown-contact string, contributes
 * nothing to MMS or type, and uses fixed tokens for search and sort. Every instance equals every
 * other, so ContactList.add keeps at most one. Parcelling writes an empty Bundle that the Parcel
 * constructor reads and discards.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ContactNull extends Contact {

	public ContactNull() {}

	@Override
	public String compose(Context context) {
		return context.getResources().getString(R.string.contact_unknown);
	}

	@Override
	public String composeForMms(Context context) {
		return "";
	}

	@Override
	public String composeForSearch() {
		return "null";
	}

	@Override
	public String composeForSend(Context context) {
		return String.format("%s <%s>;", context.getResources().getString(R.string.contact_unknown), "");
	}

	@Override
	public String composeForSort() {
		// This fixed token gives every unknown entry the same sort key, so
		// ContactList.composeForSort contributes "<null-token>;" for it.
		return "<null-token>";
	}

	@Override
	public boolean equals(Object o) {
		// Any two ContactNull objects are equal regardless of base fields; instanceof also rejects
		// null.
		return o instanceof ContactNull;
	}

    public Contact getCopy() {
        // Like clone, this returns a fresh instance, since the object carries no state of its own
        // to copy.
        return new ContactNull();
    }

	@Override
	public String getFirstName(Context context) {
		return context.getResources().getString(R.string.contact_unknown);
	}

	@Override
	public String getType(Context context) {
		return "";
	}

	@Override
	public Uri insertIntoContacts(Context context) {
		return null;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An empty bundle is written so the stream layout matches the other kinds; the Parcel
        // constructor reads it back and discards it.
        dest.writeBundle(new Bundle());
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public ContactNull createFromParcel(Parcel in) {
            return new ContactNull(in);
        }

        public Contact[] newArray(int size) {
            return new ContactNull[size];
        }
    };
    public ContactNull(Parcel in) {
        in.readBundle();
    }

    @Override
    public String getRealName() {
        return "";
    }

    @Override
    public ContactNull clone() {
        return new ContactNull();
    }
}
