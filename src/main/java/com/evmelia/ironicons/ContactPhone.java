/*
 * Models a contact reached by phone, kept as a country calling code plus a national number stored
 * in a long, and renders that pair in different forms for display, MMS, search, sending and
 * sorting. The code counts as international when it differs from the code saved in Preferences, so
 * compose and composeForMms both depend on that setting. Parcelling goes through one Bundle that
 * the base class fills before the two phone keys are added, and the private Parcel constructor
 * reads it back the same way. insertIntoContacts writes a raw contact, a name row and a phone row
 * in a single provider batch.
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

class ContactPhone extends Contact {


    private static final String USER_PHONE_CODE = "phone_code";
    private static final String USER_PHONE_NUMBER = "phone_number";
    /**
     * Typed over Contact so the creator can be used wherever a Contact is read from a parcel,
     * while both methods still build ContactPhone instances.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

        public ContactPhone createFromParcel(Parcel in) {
            return new ContactPhone(in);
        }

        public Contact[] newArray(int size) {
            return new ContactPhone[size];
        }

    };

    private int phoneCode;
    /**
     * A long cannot hold a leading zero of a national number; compose treats 0 as meaning no
     * number is registered.
     */
    private long phoneNumber;

    private int getPhoneCode() {
        return phoneCode;
    }

    private long getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String compose(Context context) {
        if (phoneNumber == 0) {
            return context.getResources().getString(R.string.no_number_registered);
        }
        // The MMS form is parsed with the device's country as the default region, e.g. preference
        // code 44, phoneCode 1, number 5551234567 gives "+15551234567", which is then formatted
        // internationally.
        String composed = composeForMms(context);

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(composed, Locale.getDefault().getCountry());
            // Same comparison as composeForMms, so a "+" string is formatted INTERNATIONAL and a
            // bare national string NATIONAL.
            boolean international = new Preferences(context).getPhoneCode() != phoneCode;
            return phoneUtil.format(number, international ? PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL : PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException ignored) {
            // When libphonenumber cannot parse the string, Android's own formatter is tried with
            // the same region.
            return PhoneNumberUtils.formatNumber(composed, Locale.getDefault().getCountry());
        }
    }

    @Override
    public String composeForMms(Context context) {
        boolean international = new Preferences(context).getPhoneCode() != phoneCode;
        // Example: phoneCode 33, number 612345678 and a preference code of 1 give "+33612345678";
        // a preference code of 33 gives "612345678".
        if (international) {
            return "+" + phoneCode + phoneNumber;
        } else {
            return String.valueOf(phoneNumber);
        }
    }

    @Override
    public String composeForSearch() {
        // No "+" here, so code 1 and number 5551234567 give "15551234567".
        return phoneCode + String.valueOf(phoneNumber);
    }

    @Override
    public String composeForSend(Context context) {
        // Locale.US keeps the digits ASCII whatever the device locale, giving e.g. "Name <+1
        // 5551234567>;".
        return String.format(Locale.US, "%s <+%d %d>;", getName(), phoneCode, phoneNumber);
    }

    @Override
    public String composeForSort() {
        // Unlike composeForMms this ignores Preferences, so the sort key is the same for every
        // user.
        return "+" + phoneCode + phoneNumber;
    }

    @Override
    public boolean equals(Object obj) {
        // Only code and number decide equality; name, type and other base fields are ignored.
        if (obj == null) return false;
        if (!(obj instanceof ContactPhone)) {
            return false;
        } else {
            ContactPhone user = (ContactPhone) obj;
            return user.getPhoneCode() == phoneCode && user.getPhoneNumber() == phoneNumber;
        }
    }

    @Override
    public String getType(Context context) {
        if (isSelf()) {
            return context.getResources().getString(R.string.self);
        } else {
            // For anyone but the user, Android's label for the stored phone type is used, with the
            // phoneNumber string as the label for a custom type.
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                    getType(),
                    context.getResources().getString(R.string.phoneNumber))
                    .toString();
        }
    }

    @Override
    public Uri insertIntoContacts(Context context) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Captured before any insert, so it is 0: the index of the raw contact insert that the two
        // data rows back-reference for their raw contact id.
        int rawContactInsertIndex = operations.size();
        String account = null, accountName = null;

        // The first Google account is used if one exists; otherwise account type and name both
        // stay null.
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0 && accounts[0] != null) {

            account = accounts[0].type;
            accountName = accounts[0].name;

        }

        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, getName(context))
                .build());
        // The number is stored in its MMS form, so a number sharing the user's code is saved
        // without a country code.
        operations.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(
                        Data.MIMETYPE,
                        Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, composeForMms(context))
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, operations);
            // results[0] belongs to the raw contact insert, so the returned URI is the raw
            // contact's; any exception from the batch is printed and null is returned.
            if (results[0] != null)
                return results[0].uri;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean isMobile() {
        return getType() == Phone.TYPE_MOBILE
                || getType() == Phone.TYPE_WORK_MOBILE;
    }

    @Override
    public Contact setName(String name) {
        // A name that compares equal to this contact's own number is dropped, so a bare number
        // never replaces the name; this is returned either way for chaining.
        if (!PhoneNumberUtils.compare(name, composeForSort())) {
            super.setName(name);
        }
        return this;
    }

    ContactPhone setPhoneCode(int phone_code) {
        phoneCode = phone_code;
        return this;
    }

    ContactPhone setPhoneNumber(long phone_number) {
        phoneNumber = phone_number;
        return this;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        Bundle b = new Bundle();
        // Base-class fields go into the same Bundle first, so their keys must not clash with the
        // two phone keys.
        writeToParcel(b);
        b.putInt(USER_PHONE_CODE, phoneCode);
        b.putLong(USER_PHONE_NUMBER, phoneNumber);
        parcel.writeBundle(b);
    }

    ContactPhone() {
    }

    private ContactPhone(Parcel parcel) {

        // If no Bundle is read, every field keeps its default and code and number stay 0.
        Bundle b = parcel.readBundle(ContactPhone.class.getClassLoader());
        if (b != null) {
            init(b);
            phoneCode = b.getInt(USER_PHONE_CODE);
            phoneNumber = b.getLong(USER_PHONE_NUMBER);
        }
    }

    @Override
    @NonNull
    public ContactPhone clone() {
        final ContactPhone user = new ContactPhone();
        // Base fields are copied by clone(user) before the phone fields are set on the new object.
        clone(user);
        user.setPhoneCode(phoneCode);
        user.setPhoneNumber(phoneNumber);
        return user;
    }
}
