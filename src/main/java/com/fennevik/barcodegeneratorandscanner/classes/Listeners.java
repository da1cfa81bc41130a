/*
 * Two small Firebase Realtime Database callbacks that only log. ChildAdd decodes each added child
 * as a Models.Notification and logs it, ignoring change, removal and move events. Completion logs
 * the error of a finished write, if there is one.
 */
package com.fennevik.barcodegeneratorandscanner.classes;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

public class Listeners {

    public static class ChildAdd implements ChildEventListener {
        String TAG = "Listener.java:ChildAdd";

        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            // A null result, from a child with no value, is not logged.
            Models.Notification notification = snapshot.getValue(Models.Notification.class);
            if (notification != null) {
                Log.e(TAG, "Added: " + notification.toString());
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        }

        /**
         * Runs when the listener is cancelled, for example when read permission is denied; the
         * message is only logged.
         */
        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Log.e(TAG, "Add failed: " + error.getMessage());
        }
    }

    public static class Completion implements DatabaseReference.CompletionListener {
        String TAG = "Listeners.java:Compl";

        @Override
        public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference dbRef) {
            // A null error means the write succeeded, so nothing is logged.
            if (error != null) {
                Log.e(TAG, "Completion error: " + error.getMessage());
            }
        }
    }
}
