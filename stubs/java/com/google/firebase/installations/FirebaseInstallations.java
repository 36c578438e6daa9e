/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs
 * Google Play services and Google's servers. The token is made here: random, kept for the life of
 * the process, and replaced by a new one when a refresh is forced. Only the members the app calls.
 */
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String mToken;

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (forceRefresh || mToken == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            mToken = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        final String token = mToken;
        // Completes at once here; the real task waits on Google's servers.
        return Tasks.forResult(new InstallationTokenResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
