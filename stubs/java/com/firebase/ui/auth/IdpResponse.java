/*
 * Stand-in for FirebaseUI Auth's IdpResponse (see AuthUI).
 */
package com.firebase.ui.auth;

public class IdpResponse {
    private final Exception error;

    IdpResponse(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}
