/*
 * Stand-in for Google identity's credentials client (com.google.android.gms:play-services-auth).
 * The phone-number hint picker is an activity of the Play services app, which isn't here: the
 * PendingIntent names that picker, and a run that plays it answers with RESULT_OK and a
 * Credential under Credential.EXTRA_KEY. Only the members the app calls.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

public class CredentialsClient {
    static final String ACTION_HINT_PICKER = "com.google.android.gms.auth.api.credentials.PICKER";
    static final String EXTRA_PHONE_NUMBER_HINT = "com.google.android.gms.credentials.PhoneNumberHint";

    private final Activity mActivity;

    CredentialsClient(Activity activity) {
        mActivity = activity;
    }

    public PendingIntent getHintPickerIntent(HintRequest request) {
        Intent intent = new Intent(ACTION_HINT_PICKER).setPackage("com.google.android.gms")
                .putExtra(EXTRA_PHONE_NUMBER_HINT, request.isPhoneNumberIdentifierSupported());
        return PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
