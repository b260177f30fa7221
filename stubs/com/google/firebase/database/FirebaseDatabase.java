/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database, not served
 * here): a small working replacement of the server inside the app's process. It keeps one JSON-like
 * tree in memory: inner nodes are maps of children, leaves are String, Boolean, Long or Double.
 *
 * Writes (setValue, removeValue) take effect at once, from any thread, and return a completed
 * Task. The app writes Strings, Longs, maps of them and ServerValue.TIMESTAMP, which is stored as
 * the write's time in milliseconds (Long); null or an empty map removes the node, and emptied
 * parents go too.
 *
 * Value listeners get the value at their path on the main looper: once when added, and after each
 * write that changes it. DataSnapshot.getValue() gives inner nodes as HashMaps and null for a
 * missing node.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    private Map<String, Object> root = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(path));
    }

    static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    // MARK: the tree (used by DatabaseReference)

    // Called with the lock held: the stored value at path (not a copy), or null.
    @SuppressWarnings("unchecked")
    private Object valueAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        synchronized (lock) {
            Object encoded = encode(value, System.currentTimeMillis());
            // walk down, making inner nodes where needed
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (int i = 0; i < path.size() - 1; i++) {
                parents.add(node);
                Object child = node.get(path.get(i));
                if (!(child instanceof Map)) {
                    if (encoded == null) {
                        node = null;
                        break;
                    }
                    child = new TreeMap<String, Object>();
                    node.put(path.get(i), child);
                }
                node = (Map<String, Object>) child;
            }
            if (node != null) {
                String key = path.get(path.size() - 1);
                if (encoded == null) {
                    node.remove(key);
                } else {
                    node.put(key, encoded);
                }
                // prune parents left empty
                for (int i = path.size() - 2; i >= 0 && node.isEmpty(); i--) {
                    Map<String, Object> parent = parents.get(i);
                    parent.remove(path.get(i));
                    node = parent;
                }
            }
            for (Watch watch : new ArrayList<>(watches)) {
                if (related(watch.path, path)) {
                    watch.check();
                }
            }
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // MARK: listeners

    private class Watch {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        Object last;
        volatile boolean active = true;

        Watch(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }

        // Called with the lock held.
        void deliverCurrent() {
            last = copy(valueAt(path));
            final DataSnapshot snapshot = new DataSnapshot(copy(last));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        if (once) {
                            active = false;
                        }
                        listener.onDataChange(snapshot);
                    }
                }
            });
        }

        // Called with the lock held, after a write under or above this path.
        void check() {
            if (!Objects.equals(last, copy(valueAt(path)))) {
                deliverCurrent();
            }
        }
    }

    void addListener(List<String> path, ValueEventListener listener, boolean once) {
        synchronized (lock) {
            Watch watch = new Watch(path, listener, once);
            if (!once) {
                watches.add(watch);
            }
            watch.deliverCurrent();
        }
    }

    void removeListener(List<String> path, ValueEventListener listener) {
        synchronized (lock) {
            for (Watch watch : new ArrayList<>(watches)) {
                if (watch.path.equals(path) && watch.listener == listener) {
                    watch.active = false;
                    watches.remove(watch);
                }
            }
        }
    }

    // MARK: values

    /** The value as stored: ServerValue.TIMESTAMP becomes now, a map a TreeMap of its non-empty
     *  children (null if none is left); Strings and Longs stay as they are. */
    @SuppressWarnings("unchecked")
    static Object encode(Object value, long now) {
        if (value == ServerValue.TIMESTAMP) {
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Object child = encode(entry.getValue(), now);
                if (child != null) {
                    node.put(entry.getKey(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> node = (Map<String, Object>) value;
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            result.put(entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }
}
