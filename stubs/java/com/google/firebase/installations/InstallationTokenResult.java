/*
 * Stand-in for Firebase Installations' InstallationTokenResult
 * (com.google.firebase:firebase-installations): the result of FirebaseInstallations.getToken, with
 * only the member the app calls.
 */
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
    public abstract String getToken();
}
