/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase). Objects are
 * stored as maps of their fields; strings, numbers, booleans and maps as they are.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(db, path + "/" + child);
    }

    /**
     * This does nothing here, whereas Firebase keeps this location's data synced in its local
     * cache.
     */
    public void keepSynced(boolean keep) {
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        db.write(path, toTree(value));
        db.post(() -> done.setResult(null));
        return done.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(path, toTree(value));
        // The listener always gets a null error here, whereas Firebase passes a DatabaseError when
        // a write fails.
        db.post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Object map = value instanceof Map ? value : new Gson().fromJson(new Gson().toJsonTree(value), Map.class);
        TreeMap<String, Object> tree = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
            if (e.getValue() != null) {
                tree.put(String.valueOf(e.getKey()), toTree(e.getValue()));
            }
        }
        return tree;
    }

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }
}
