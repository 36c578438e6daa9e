/*
 * Stand-in for Google's SMS Retriever (com.google.android.gms:play-services-auth-api-phone), which
 * needs the Play services app. When a text with the app's code arrives, that app broadcasts
 * SMS_RETRIEVED_ACTION to the app with a Status under EXTRA_STATUS and the whole text under
 * EXTRA_SMS_MESSAGE; here the run that plays the phone sends that broadcast. Only the members the
 * app calls.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
