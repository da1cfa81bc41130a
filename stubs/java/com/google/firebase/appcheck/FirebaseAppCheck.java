/*
 * Stand-in for Firebase App Check, which no registry here serves; attestation is not rebuilt.
 * It accepts the calls.
 */
package com.google.firebase.appcheck;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck instance = new FirebaseAppCheck();

    public static FirebaseAppCheck getInstance() {
        return instance;
    }

    public void setTokenAutoRefreshEnabled(boolean enabled) {
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
    }
}
