/*
 * Stand-in for Google identity's hint request (com.google.android.gms:play-services-auth), which
 * needs the Play services app: what the phone-number hint picker is asked for. Only the members
 * the app calls.
 */
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    private final boolean mPhoneNumberIdentifierSupported;

    private HintRequest(boolean phoneNumberIdentifierSupported) {
        mPhoneNumberIdentifierSupported = phoneNumberIdentifierSupported;
    }

    boolean isPhoneNumberIdentifierSupported() {
        return mPhoneNumberIdentifierSupported;
    }

    public static final class Builder {
        private boolean mPhoneNumberIdentifierSupported;

        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            mPhoneNumberIdentifierSupported = supported;
            return this;
        }

        public HintRequest build() {
            return new HintRequest(mPhoneNumberIdentifierSupported);
        }
    }
}
