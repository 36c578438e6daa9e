/*
 * A contact identified by a code string, which takes over the compose, search, sort and MMS
 * address hooks of Contact and becomes the display name when no name is set. Equality is by code
 * alone. The code travels in the same Bundle as the base fields under its own key.
 * insertIntoContacts writes the entry to the system contacts provider as a new raw contact with a
 * name row and a mobile phone row in one batch.
 */
package com.evmelia.ironicons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactCode extends Contact {
    private static final String FEEDBACK = "*feedback";
    private static final String USER_CODE = "user_code";

    /**
     * Hides Contact.CREATOR so parcels written by this class come back as ContactCode with the
     * code restored.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public ContactCode createFromParcel(Parcel in) {
            return new ContactCode(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new ContactCode[size];
        }
    };

    private String code;

    @Override
    public String compose(Context context) {
        return this.code;
    }

    @Override
    public String composeForMms(Context context) {
        return this.code;
    }

    @Override
    public String composeForSearch() {
        // String.valueOf turns a null code into the text "null" rather than returning null.
        return String.valueOf(this.code);
    }

    @Override
    public String composeForSend(Context context) {
        // Name then code in angle brackets with a trailing semicolon, e.g. "Ann" and "555" give
        // "Ann <555>;"; with no name it starts with a space before the bracket.
        return String.format("%s <%s>;", getName(), code);
    }

    @Override
    public String composeForSort() {
        return this.code;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof ContactCode)) {
            return false;
        }
        // Compares codes only, so entries with different names but the same code are equal.
        return ((ContactCode) obj).getCode().equals(this.code);
    }

    public String getCode() {
        return this.code;
    }

    @Override
    public String getType(Context context) {
        if (isSelf()) {
            return context.getResources().getString(R.string.self);
        }
        return context.getResources().getString(R.string.phone_code);
    }

    @Override
    public Uri insertIntoContacts(Context context) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Read before anything is added, so it is 0, the index of the raw contact insert that both
        // data rows back-reference.
        int rawContactId = operations.size();

        String accountName = null;
        String accountType = null;
        // Uses the first Google account when one exists; otherwise account type and name stay
        // null.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0 && accounts[0] != null) {
            accountType = accounts[0].type;
            accountName = accounts[0].name;
        }
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(
                        ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(
                        ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .build());
        // Display name comes from getName(context), which falls back to the code when no name is
        // set.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactId)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        getName(context)).build());
        // Stores the code as a mobile phone number on the same raw contact.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactId)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        composeForMms(context))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            // Returns the URI of the raw contact created by the first operation; any exception is
            // printed and ends in null.
            if (results != null && results[0] != null) {
                return results[0].uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isFeedback() {
        // True only for the fixed feedback code.
        return !TextUtils.isEmpty(this.code) && this.code.equals(FEEDBACK);
    }

    @Override
    public boolean isMobile() {
        return true;
    }

    public ContactCode setCode(String str) {
        this.code = str;
        return this;
    }

    @Override
    public Contact setName(String name) {
        // A name equal to the code is not stored, leaving the previous name; the argument must not
        // be null since equals is called on it.
        if (!name.equals(String.valueOf(this.code))) {
            super.setName(name);
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        this.writeToParcel(bundle);
        // Base fields first, then the code under its own key, as ContactCode(Parcel) expects.
        bundle.putString(USER_CODE, this.code);
        dest.writeBundle(bundle);
    }

    @Override
    public ContactCode clone() {
        ContactCode contact = new ContactCode();
        // Base fields are copied while the new instance's code is still empty, so setName compares
        // against an empty code; the real code is set afterwards.
        clone(contact);
        contact.setCode(this.code);
        return contact;
    }

    ContactCode() {
        // A fresh instance starts with a non-null code, so compose and sort calls return an empty
        // string.
        this.code = "";
    }

    private ContactCode(Parcel in) {
        Bundle pref = in.readBundle(ContactCode.class.getClassLoader());
        init(pref);
        // Read after init; a bundle without this key leaves the code null.
        this.code = pref.getString(USER_CODE);
    }
}
