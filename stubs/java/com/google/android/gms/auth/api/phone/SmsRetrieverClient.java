/*
 * Stand-in for Google's SMS Retriever client (com.google.android.gms:play-services-auth-api-phone):
 * starting the retriever succeeds at once, as it does when Play services accepts the request; the
 * text itself comes later as the SMS_RETRIEVED_ACTION broadcast (see SmsRetriever). Only the
 * members the app calls.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    SmsRetrieverClient(Context context) {
    }

    public Task<Void> startSmsRetriever() {
        // Always succeeds here, unlike the real client.
        return Tasks.forResult(null);
    }
}
