/*
 * Represents a contact entry shown with the localized "multiple" label. It produces empty text for
 * compose and MMS, uses its name as the sort key, and cannot be inserted into the contacts
 * provider. Instances are built by copying another Contact's fields through setters, by clone, or
 * from a parcel whose Bundle holds only the base fields.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

class ContactMultiple extends Contact {
	private ContactMultiple() {}

	@Override
	public String compose(Context context) {
		return "";
	}

	@Override
	public String composeForMms(Context context) {
		return "";
	}

	@Override
	public String composeForSend(Context context) {
		// The angle brackets stay empty, so the result is "<multiple label> <>;".
		return String.format("%s <%s>;", context.getResources().getString(R.string.multiple), "");
	}

	@Override
	public String composeForSort() {
		return getName();
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so no separate null check is needed. Equality compares
		// contact ids only.
		return o instanceof ContactMultiple && ((ContactMultiple) o)
                .getContactId() == getContactId();
	}

	@Override
	public String getType(Context context) {
		return context.getResources().getString(R.string.multiple);
	}

	@Override
	public Uri insertIntoContacts(Context context) {
		return null;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // No fields of its own exist, so the bundle holds only what the base writeToParcel(bundle)
        // puts in.
        writeToParcel(bundle);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public ContactMultiple createFromParcel(Parcel in) {
            return new ContactMultiple(in);
        }

        public Contact[] newArray(int size) {
            return new ContactMultiple[size];
        }
    };
    private ContactMultiple(Parcel in) {
        Bundle bundle = in.readBundle(ContactMultiple.class.getClassLoader());
        // The bundle read here is the one writeToParcel wrote, handed to init to restore the base
        // fields.
        init(bundle);
    }

	@Override
	public ContactMultiple clone() {
        ContactMultiple contact = new ContactMultiple();
        clone(contact);
        return contact;
	}

    /**
     * Identity and per-contact settings of the given contact are copied field by field. The source
     * itself is not kept, so later changes to it are not reflected here.
     */
    ContactMultiple(Contact contact) {
        setContactId(contact.getContactId());
        setName(contact.getName());
        setLookupKey(contact.getLookupKey());
        setIsStarred(contact.isStarred());
        setThumbnailLocation(contact.getThumbnailLocation());
        setBlocked(contact.isBlocked());
        setMuted(contact.isMuted());
        setBubbleColor(contact.getBubbleColor());
        setLedColor(contact.getLedColor());
        setRingtone(contact.getRingtone());
        setSignature(contact.getSignature());
        setIsSelf(contact.isSelf());
        setFirstName(contact.getFirstName());
        setFamilyName(contact.getFamilyName());
        setTimesContacted(contact.getTimesContacted());
    }
}
