/*
 * Stand-in for Firebase Auth, which no registry here serves; sign-in is not rebuilt. No one signs
 * in here: only a test's own call (signInForTest) puts a user in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser user;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public void signOut() {
        user = null;
    }

    /**
     * For tests only: plays the part of a completed sign-in.
     */
    public void signInForTest(FirebaseUser user) {
        this.user = user;
    }
}
