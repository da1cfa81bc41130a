/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): children of a path,
 * optionally only those whose named field equals a value.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the children of one path in the in-memory tree and, for each child listener, compares them
 * with the last copy it saw so as to post added, changed and removed events on the main looper. In
 * this stub, orderByChild only names the field that equalTo compares, and children come in the
 * stored map's key order. Firebase sorts them by that child's value.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;
    final String orderBy;
    final Object equalTo;

    Query(FirebaseDatabase db, String path, String orderBy, Object equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String field) {
        return new Query(db, path, field, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    /**
     * The children of this path that pass the query, by key.
     */
    Map<String, Object> children() {
        Map<String, Object> out = new LinkedHashMap<>();
        Object node = db.read(path);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                Object v = e.getValue();
                if (equalTo == null || (v instanceof Map && Objects.equals(((Map<?, ?>) v).get(orderBy), equalTo))) {
                    out.put((String) e.getKey(), DataSnapshot.copy(v));
                }
            }
        }
        return out;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (db) {
            Registration r = new Registration(listener);
            db.registrations.add(r);
            r.refresh();
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (db) {
            for (Registration r : db.registrations) {
                if (r.listener == listener && r.query().path.equals(path)) {
                    r.active = false;
                }
            }
            db.registrations.removeIf(r -> !r.active);
        }
    }

    /**
     * This stub never calls onCancelled. Firebase calls it when the server refuses the read.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Map<String, Object> children = children();
        Object value = equalTo == null ? DataSnapshot.copy(db.read(path)) : (children.isEmpty() ? null : children);
        String key = path.substring(path.lastIndexOf('/') + 1);
        db.post(() -> listener.onDataChange(new DataSnapshot(key, value)));
    }

    /**
     * A child listener and the children it has heard of so far.
     */
    class Registration {
        final ChildEventListener listener;
        private Map<String, Object> known = new LinkedHashMap<>();
        /** Like Firebase, a removed listener hears nothing more, not even events already raised. */
        boolean active = true;

        Registration(ChildEventListener listener) {
            this.listener = listener;
        }

        Query query() {
            return Query.this;
        }

        void refresh() {
            Map<String, Object> now = children();
            Map<String, Object> before = known;
            known = now;
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    deliver(() -> listener.onChildRemoved(s));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                String p = previous;
                if (!before.containsKey(e.getKey())) {
                    deliver(() -> listener.onChildAdded(s, p));
                } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                    deliver(() -> listener.onChildChanged(s, p));
                }
                previous = e.getKey();
            }
        }

        private void deliver(Runnable event) {
            db.post(() -> {
                if (active) event.run();
            });
        }
    }
}
