/*
 * Represents a contact reached by an email address. The address itself is the text for composing,
 * MMS, search and sorting, and sending uses a "name <address>;" form. insertIntoContacts writes
 * the contact as a new raw contact into the system contacts provider in one batch. Parcelling goes
 * through a Bundle that holds the base class fields plus the address. setName keeps a name equal
 * to the address from being stored.
 */
package com.evmelia.ironicons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactEmail extends Contact {
	private String email;

    private static final String USER_EMAIL = "email";

    public ContactEmail() {

    }

	@Override
	public String compose(Context context) {
		return email;
	}

	@Override
	public String composeForMms(Context context) {
		return email;
	}

	@Override
	public String composeForSearch() {
		return email;
	}

	@Override
	public String composeForSend(Context context) {
		return String.format("%s <%s>;", getName(), email);
	}

	@Override
	public String composeForSort() {
		// Lower-casing makes addresses that differ only in case sort together. A null address
		// sorts as the empty string, ahead of any non-empty key.
		return email == null ? "" : email.toLowerCase();
	}

	@Override
	public boolean equals(Object o) {
		// Equality depends only on the address, so two entries with different names but the same
		// address count as duplicates in ContactList.add and contains.
		return o != null && o instanceof ContactEmail && ((ContactEmail) o).getEmail().equals(email);
	}

	@Override
	public String getType(Context context) {
        // The self entry gets a fixed label. Otherwise the provider's label for the stored email
        // type is used, and getTypeLabel falls back to the email string resource when the type is
        // custom.
        if (isSelf()) {
            return context.getResources().getString(R.string.self);
        } else {
            return String.valueOf(
                    ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                    getType(), context.getResources().getString(R.string.email)));
        }
	}

	@Override
	public Uri insertIntoContacts(Context context) {
		ArrayList <ContentProviderOperation> ops = new ArrayList<>();
        // Index of the raw-contact insert within the batch, which is 0 here. Both data rows
        // back-reference it, so they attach to the raw contact created by the same applyBatch
        // call.
        int contactIndex = ops.size();
		Account [] accounts = AccountManager.get(context).getAccountsByType("com.google");
		String accountType = null, accountName = null;
		// Only the first account of that type is used; when none exists, both values stay null.
		if (accounts != null && accounts.length > 0 && accounts[0] != null) {
			accountType = accounts[0].type;
			accountName = accounts[0].name;
		}
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
				.build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, contactIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						getName(context)).build());
		ops.add(ContentProviderOperation.
				newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						contactIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract
						.CommonDataKinds.Email.TYPE_MOBILE).build());
		try {
			ContentProviderResult[] res =
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// The first result belongs to the raw-contact insert, so the returned Uri points at
			// the new raw contact. Any exception from the batch is printed, and null is returned.
			if (res != null && res[0] != null) {
				return res[0].uri;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public ContactEmail createFromParcel(Parcel in) {
			return new ContactEmail(in);
		}

		public Contact[] newArray(int size) {
			return new ContactEmail[size];
		}
	};

	/**
	 * The base fields go into the bundle first, then the address under its own key. The Parcel
	 * constructor reads the same bundle back, so the keys must match on both sides.
	 */
	public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        writeToParcel(bundle);
        bundle.putString(USER_EMAIL, email);
        dest.writeBundle(bundle);
	}

	public ContactEmail(Parcel in) {
        Bundle bundle = in.readBundle(ContactEmail.class.getClassLoader());
        init(bundle);
        this.email = bundle.getString(USER_EMAIL);
	}

	public ContactEmail setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public Contact setName(String name) {
		// A null name becomes "" before the comparison. A name equal to the address is ignored,
		// which leaves the previous name in place.
		if (name == null) {
            name = "";
        }
		if (!name.equals(email)) {
            super.setName(name);
        }
		return this;
	}

	@Override
	public ContactEmail clone() {
		ContactEmail contact = new ContactEmail();
        // The base clone(contact) fills the shared fields; the address is copied separately
        // because only this class holds it.
        clone(contact);
        contact.setEmail(email);
		return contact;
	}
}
