/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase).
 */
package com.google.firebase.database;

/**
 * Lacks Firebase DatabaseError's error code.
 */
public class DatabaseError {
    private final String message, details;

    public DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
