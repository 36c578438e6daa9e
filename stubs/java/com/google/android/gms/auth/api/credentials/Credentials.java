/*
 * Stand-in for Google identity's credentials entry point (com.google.android.gms:play-services-auth),
 * which needs the Play services app. Only the members the app calls.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    private Credentials() {
    }

    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient(activity);
    }
}
