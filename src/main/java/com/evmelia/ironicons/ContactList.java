/*
 * Holds an ordered list of contacts for one conversation together with per-conversation settings.
 * The settings are name, LED colour, ringtone, signature, blocked and muted flags, thumbnail,
 * vibration pattern and wallpaper. String builders turn the contacts into recipient strings, MMS
 * address lists, display titles and a semicolon-joined sort key; that key also drives equals,
 * equalsIgnoreSelf and getThreadNumbers. Several getters defer to the single contact when the list
 * has exactly one member and use the list's own field otherwise. The whole state is parcelled in
 * one Bundle, and four comparators give alternative sort orders.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ContactList implements Iterable<Contact>, Parcelable {
	private ArrayList<Contact> contacts;
	private int ledColor;
	private String name = "", ringtone = "", signature = "", thumb_location = "";
	private boolean blocked;
	private boolean muted;
	private String vibration_pattern;
	private String wallpaper_location;

    private static final String CONTACTS = "contacts";
    private static final String NAME = "name";
    private static final String LED_COLOR = "led_color";
    private static final String RINGTONE = "ringtone";
    private static final String SIGNATURE = "signature";
    private static final String BLOCKED = "blocked";
    private static final String MUTED = "muted";
    private static final String THUMBNAIL_LOCATION = "thumb_location";
    private static final String VIBRATION_PATTERN = "vibration_pattern";
    private static final String WALLPAPER_LOCATION = "wallpaper_location";

    /**
     * Ranks entries that share a contact id: mobile phone 0, other phone 1, ContactCode 2, email
     * 3, anything else 4. This puts a person's mobile number ahead of their other numbers and
     * email.
     */
    private int getComparatorValue (Contact c){
        if (c instanceof ContactPhone) {
            if (c.isMobile())
                return 0;
            else
                return 1;
        }
        if (c instanceof ContactCode) {
            return 2;
        }
        if (c instanceof ContactEmail) {
            return 3;
        }
        return 4;
    }

    private class AlphaComparator implements java.util.Comparator <Contact> {

        @Override
        public int compare(Contact one, Contact two) {
            // Entries of the same person are ordered by kind instead of by name.
            if (one.getContactId() == two.getContactId()) {
                return Integer.compare(getComparatorValue(one), getComparatorValue(two));
            }
            // The key falls back from first name to full name to composeForSort; a nameless email
            // contact, for example, sorts by its lower-cased address. String.compareTo is
            // case-sensitive, so upper-case initials sort before lower-case ones.
            String s1 = one.getFirstName();
            if (TextUtils.isEmpty(s1)) {
                s1 = one.getName();
            }
            if (TextUtils.isEmpty(s1)) {
                    s1 = one.composeForSort();
            }
            String s2 = two.getFirstName();
            if (TextUtils.isEmpty(s2)) {
                s2 = two.getName();
            }
            if (TextUtils.isEmpty(s2)) {
                    s2 = two.composeForSort();
            }
            return s1.compareTo(s2);
        }
    }

    private class AlphaFavoriteComparator implements java.util.Comparator <Contact> {

        @Override
        public int compare(Contact one, Contact two) {
            if (one.getContactId() == two.getContactId()) {
                return Integer.compare(getComparatorValue(one), getComparatorValue(two));
            }
            // Unlike AlphaComparator, the first name is never consulted; the key falls from full
            // name straight to composeForSort.
            String s1 = one.getName();
            if (TextUtils.isEmpty(s1)) {
                s1 = one.composeForSort();
            }
            String s2 = two.getName();
            if (TextUtils.isEmpty(s2)) {
                s2 = two.composeForSort();
            }
            // Starred contacts sort before the rest
            if (one.isStarred() != two.isStarred()) {
                return one.isStarred() ? -1 : 1;
            }
            return s1.compareTo(s2);
        }
    }

	private static class LastNameComparator implements java.util.Comparator <Contact> {

		@Override
		public int compare(Contact one, Contact two) {
			return one.getFamilyName().compareTo(two.getFamilyName());
		}
	}

    private static class TimesSortedComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact one, Contact two) {
            // The arguments are swapped so higher counts come first; a contact reached 12 times
            // sorts before one reached 3 times.
            return Integer.compare(two.getTimesContacted(), one.getTimesContacted());
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Duplicates are detected through each contact's own equals, so an email contact with an
     * address already present is rejected. The return value tells whether the list changed.
     */
    public boolean add(Contact c) {
        if (c == null) {
            return false;
        }
        if (!contacts.contains(c)) {
            contacts.add(c);
            return true;
        }
        return false;
    }

	/**
	 * Same checks as add, but the contact is placed at index, which must lie between 0 and size or
	 * ArrayList throws.
	 */
	public boolean addContact (int index, Contact c) {
		if (c == null) {
            return false;
        }
		if (contains(c)) {
            return false;
        }
		contacts.add(index, c);
		return true;
	}

	/**
	 * Neither null nor duplicates are checked here, so the caller must rule both out.
	 */
	void addContactNoCheck (Contact c) {
		contacts.add(c);
	}

	ArrayList<String> composeAsList(Context context) {
		ArrayList <String> numbers = new ArrayList<>();
		for (Contact contact: this.contacts) {
			numbers.add(contact.composeForMms(context));
		}
		return numbers;
	}

	String composeForSort () {
		StringBuilder sb = new StringBuilder();
		for (Contact contact : contacts) {
			// Semicolons are stripped from each key before its terminator, so one key can never
			// look like two. Emails "A@x" and "b@y" give "a@x;b@y;".
			sb.append(contact.composeForSort().replace(";", ""));
			sb.append(";");
		}
		return sb.toString();
	}

	String composeRecipients (Context context) {
		StringBuilder sb = new StringBuilder();
		for (Contact contact : contacts) {
			sb.append(contact.composeForSend(context));
		}
		return sb.toString();
	}

	public boolean contains (Contact contact) {
		for (Contact c: contacts) {
			if (c.equals(contact)) {
                return true;
            }
		}
		return false;
	}

	public boolean equals(ContactList list) {
		// Lists compare by their ordered sort keys, so the same contacts in another order are
		// unequal, and the list settings are ignored.
		return !(list == null) && list.composeForSort().equals(composeForSort());
	}

	boolean equalsIgnoreSelf(Context context, ContactList list) {
		if (list == null) {
            return false;
        }
		// Copies are made so that removing the self contact leaves both original lists untouched.
		// The removal relies on Contact equals.
		ContactList templist = new ContactList(list);
		ContactList mylist = new ContactList(this);
		Contact self = Contacts.getSelf(context);
		templist.removeContact(self);
		mylist.removeContact(self);
		return templist.composeForSort().equals(mylist.composeForSort());
	}

	public Contact get(int index) {
		return contacts.get(index);
	}

	public Uri getBitmapUri(Context context) {
		return ConversationContract.CONTACTS_BITMAP_URI.buildUpon()
				.appendQueryParameter("numbers_param", composeRecipients(context)).build();
	}

	int getLedColor(Context context) {
		// A stored 0 means no colour was set, so the preference value is used instead.
		return ledColor == 0 ? new Preferences(context).getLedColor(context) : ledColor;
	}

	String getListNames (Context context, boolean useFullNames) {
		int i = 0;
		String [] names =  new String [contacts.size()];
		for (Contact c : contacts) {
			// Names are joined with ", "; an empty list yields the unknown-contact string.
			names[i++] = useFullNames ? c.getName(context) : c.getFirstName(context);
		}
		if (i > 0) {
			return TextUtils.join(", ", names);
		} else {
			return context.getResources().getString(R.string.contact_unknown);
		}
	}

	String getListNamesForDb () {
		String[] names = new String[contacts.size()];
		for (int i = 0; i < contacts.size(); i++) {
			// Semicolons inside names become "&#59" so that the ";" join stays splittable.
			names[i] = contacts.get(i).getName().replaceAll(";", "&#59");
		}
		return TextUtils.join(";", names);
	}

	public String getName() {
		return name == null? "" : name;
	}

	String getRingtone() {
		return this.ringtone;
	}

	String getSignature () {
		return signature;
	}

	String getThreadNumbers() {
		// Sorting happens in place using the contacts' natural ordering, so this call also
		// reorders the list for every later reader.
		Collections.sort(contacts);
		return this.composeForSort();
	}

	String getThumbLocation() {
		return thumb_location;
	}

	String getTitleName(Context context, boolean full_name, int number) {
		if (contacts.size() == 0) {
            return "";
		}
		// An explicit list name wins over the generated one.
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(full_name ? contacts.get(0).getName(context) : contacts.get(0).getFirstName
                (context));
		int i;
		// The first `number` names are shown and the remainder is counted. For example, five
		// contacts with number 2 give "Ann, Bob & 3 more".
		for (i = 1; i < number; i++) {
			sb.append(", ");
			sb.append(full_name ? contacts.get(i).getName(context) : contacts.get(i).getFirstName(context));
		}
		if (contacts.size() > number) {
			sb.append(" & ");
			sb.append(contacts.size() - i);
			sb.append(" more");
		}
		return sb.toString();
	}

	long[] getVibrationPattern() {
		// A single contact's own pattern wins. Otherwise the stored text is parsed as
		// comma-separated longs: "0,200,100" gives {0, 200, 100}, and any unparsable entry makes
		// the result null.
		if (contacts.size() == 1) {
            return contacts.get(0).getVibrationPattern();
        }
		if (TextUtils.isEmpty(vibration_pattern)) {
            return null;
        }
		try {
			String[] temp = vibration_pattern.split(",");
			long[] longs = new long[temp.length];
			for (int i = 0; i < temp.length; i++)
			{
				longs[i] = Long.parseLong(temp[i]);
			}
			return longs;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	String getWallpaperLocation () {
		if (contacts.size() == 1) {
            return contacts.get(0).getWallpaperLocation();
        }
		return wallpaper_location;
	}

	boolean isBlocked() {
		if (contacts.size() == 1) {
            return contacts.get(0).isBlocked();
        }
		return blocked;
	}

	boolean isMuted() {
		if (contacts.size() == 1) {
            return contacts.get(0).isMuted();
        }
		return muted;
	}

	public Iterator<Contact> iterator() {
		return contacts.iterator();
	}

	public Contact remove(int i) {
		// An out-of-range index returns null instead of throwing.
		if (i < 0 || i >= contacts.size()) {
            return null;
        }
		return contacts.remove(i);
	}

	void removeContact(Contact c) {
		contacts.remove(c);
	}

	void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	void setLedColor(int color) {
		this.ledColor = color;
	}

	void setMuted(boolean muted) {
		this.muted = muted;
	}

	public void setName (String name) {
		this.name = name;
	}

	void setRingtone(String pattern) {
		this.ringtone = pattern;
	}

	void setSignature(String signature) {
		this.signature = signature;
	}

	ContactList setThumbLocation(String location) {
		this.thumb_location = location;
		return this;
	}

	void setVibrationPattern(String pattern) {
		this.vibration_pattern = pattern;
	}

	void setWallpaperLocation (String path) {
		this.wallpaper_location = path;
	}

	public int size() {
		// The Parcel constructor can leave contacts null, so size reports 0 in that case.
		if (contacts == null) return 0;
        return contacts.size();
	}

	void sortAlpha() {
		java.util.Collections.sort(this.contacts,new AlphaComparator());
	}

	void sortFavoriteAlpha() {
		Collections.sort(this.contacts, new AlphaFavoriteComparator());
	}

	void sortLastName() {
		java.util.Collections.sort(this.contacts, new LastNameComparator());
	}

	void sortTimesContacted() {
		java.util.Collections.sort(this.contacts, new TimesSortedComparator());
	}

	@NonNull
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Contact c: contacts) {
			sb.append(c.toString());
		}
		return sb.toString();
	}

	public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // Every field goes into one bundle under the keys that the Parcel constructor reads back.
        bundle.putParcelableArrayList(CONTACTS, contacts);
        bundle.putString(NAME, name);
        bundle.putInt(LED_COLOR, ledColor);
        bundle.putString(RINGTONE, ringtone);
        bundle.putString(SIGNATURE, signature);
        bundle.putBoolean(BLOCKED, blocked);
        bundle.putBoolean(MUTED, muted);
        bundle.putString(THUMBNAIL_LOCATION, thumb_location);
        bundle.putString(VIBRATION_PATTERN, vibration_pattern);
        bundle.putString(WALLPAPER_LOCATION, wallpaper_location);
	    dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<ContactList> CREATOR = new Parcelable.Creator<ContactList>() {
		public ContactList createFromParcel(Parcel in) {
			// A RuntimeException while unparcelling yields a null element instead of propagating.
			try {
				return new ContactList(in);
			} catch (RuntimeException e){
				return null;
			}
		}

		public ContactList[] newArray(int size) {
			return new ContactList[size];
		}
	};

	public ContactList(Parcel in) {
		Bundle bundle = in.readBundle(ContactList.class.getClassLoader());
		// With no bundle, contacts stays null and the string fields keep their "" defaults.
		if (bundle == null) {
            return;
		}
		contacts = bundle.getParcelableArrayList(CONTACTS);
        name = bundle.getString(NAME);
        ledColor = bundle.getInt(LED_COLOR);
        ringtone = bundle.getString(RINGTONE);
		signature = bundle.getString(SIGNATURE);
		blocked = bundle.getBoolean(BLOCKED);
		muted = bundle.getBoolean(MUTED);
        thumb_location = bundle.getString(THUMBNAIL_LOCATION);
		vibration_pattern = bundle.getString(VIBRATION_PATTERN);
		wallpaper_location = bundle.getString(WALLPAPER_LOCATION);
	}

	public ContactList(Contact contact) {
		contacts = new ArrayList<>();
		// A null contact leaves the list empty because add rejects null.
		add(contact);
	}

	public ContactList(ContactList original) {
		contacts = new ArrayList<> ();
		// Contacts are re-added through add, so duplicates in the original collapse; the same
		// Contact objects are referenced, not cloned.
		for (Contact c : original) {
			add(c);
		}
		name = original.name;
		ledColor = original.ledColor;
		ringtone = original.ringtone;
		signature = original.signature;
		blocked = original.blocked;
		muted = original.muted;
		thumb_location = original.thumb_location;
		vibration_pattern = original.vibration_pattern;
		wallpaper_location = original.wallpaper_location;
	}
	public ContactList() {
		contacts = new ArrayList<>();
	}
}
