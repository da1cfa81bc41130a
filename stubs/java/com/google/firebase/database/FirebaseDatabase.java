/*
 * Stand-in for Firebase Realtime Database, which no registry here serves. One tree per process,
 * held in memory; listeners hear the writes on the main looper. Only the members the app calls.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final TreeMap<String, Object> root = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    void post(Runnable r) {
        main.post(r);
    }

    static String[] segments(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }

    /**
     * The value at path, null when there is none.
     */
    synchronized Object read(String path) {
        Object node = root;
        for (String s : segments(path)) {
            if (s.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /**
     * Writes value (null removes) at path, then tells every listener what changed under it.
     */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] parts = segments(path);
        TreeMap<String, Object> node = root;
        List<TreeMap<String, Object>> trail = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            trail.add(node);
            Object next = node.get(parts[i]);
            if (!(next instanceof TreeMap)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (TreeMap<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
            // Like Firebase, a node left without children is gone too.
            for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
                trail.get(i).remove(parts[i]);
                node = trail.get(i);
            }
        } else {
            node.put(parts[parts.length - 1], value);
        }
        for (Query.Registration r : new ArrayList<>(registrations)) {
            r.refresh();
        }
    }
}
