/*
 * Stand-in for Google identity's credential (com.google.android.gms:play-services-auth): what the
 * hint picker returns in its result under EXTRA_KEY, the chosen phone number being its id. The
 * Play services app that would pick it isn't here, so a run that plays the picker puts one in the
 * result, made with the Builder. Only the members the app calls.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String mId;

    private Credential(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mId);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel parcel) {
            return new Credential(parcel.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String mId;

        public Builder(String id) {
            mId = id;
        }

        public Credential build() {
            return new Credential(mId);
        }
    }
}
