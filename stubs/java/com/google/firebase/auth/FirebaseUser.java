/*
 * Stand-in for Firebase Auth's FirebaseUser (see FirebaseAuth): a signed-in user's details.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid, displayName, email, phoneNumber, providerId;

    public FirebaseUser(String uid, String displayName, String email, String phoneNumber, String providerId) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    /**
     * This stub always returns false, whereas Firebase Auth reports whether the user's email has
     * been verified.
     */
    public boolean isEmailVerified() {
        return false;
    }
}
