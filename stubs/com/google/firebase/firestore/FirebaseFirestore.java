/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): a small
 * working replacement of the server inside the app's process. It keeps an in-memory tree of
 * documents keyed by their path ("users/<uid>/post/<id>"); collections are the documents' parents.
 *
 * Writes (set, update, delete, add) and reads (get) finish at once: the Task they return is already
 * complete, and its listeners run on the main looper, as the Tasks library runs them. Snapshot
 * listeners get their first snapshot, and one after each write that changes what they watch, on
 * the main looper too.
 *
 * Stored values: Integers read back as Long; Strings, Booleans, Longs, Doubles and java.util.Dates
 * as they are; maps as HashMap, lists as ArrayList; FieldValue.serverTimestamp() is replaced by the
 * time of the write (a Date). Field names are plain (the app uses no "a.b" paths).
 *
 * Nothing here writes the fields the real service fills on its server (counts in users/<uid>,
 * users/<uid>/followers, hashtag/<tag>/posts, PID/<pid>, ...): a server replacement does that with
 * the same public API, from any thread, e.g. collection("users").document(uid).get().getResult()
 * (complete on return), collectionGroup("following").addSnapshotListener(...) to observe every
 * user's following collection, QuerySnapshot.size() to count, and set/update to write.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Object lock = new Object();
    // document path -> stored fields
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<DocumentWatch> documentWatches = new ArrayList<>();
    private final List<QueryWatch> queryWatches = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Every collection with this id, wherever it is (e.g. "following" of every user).
     */
    public Query collectionGroup(String collectionId) {
        return new Query(this, null, collectionId);
    }

    // MARK: paths

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String parentPath(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? null : path.substring(0, i);
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    // MARK: reads and writes (used by DocumentReference and Query)

    DocumentSnapshot readDocument(String path) {
        synchronized (lock) {
            return new DocumentSnapshot(this, path, documents.get(path));
        }
    }

    List<DocumentSnapshot> runQuery(Query query) {
        synchronized (lock) {
            return query.select(documents);
        }
    }

    /**
     * Writes one document: data is the new content (already encoded), or null to delete it.
     * With mustExist, a missing document fails the task (update).
     */
    Task<Void> write(String path, Map<String, Object> data, boolean merge, boolean mustExist) {
        synchronized (lock) {
            Map<String, Object> old = documents.get(path);
            if (mustExist && old == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
            }
            Map<String, Object> updated = data;
            if (merge && data != null) {
                updated = Values.copyMap(old);
                updated.putAll(data);
            }
            if (updated == null) {
                documents.remove(path);
            } else {
                documents.put(path, updated);
            }
            if (!Objects.equals(old, updated)) {
                notifyWatchers(path);
            }
        }
        return Tasks.forResult(null);
    }

    // MARK: snapshot listeners

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A snapshot listener: snapshots go to the main looper, and none arrives after remove(). */
    private class Watch<T> implements ListenerRegistration {
        final EventListener<T> listener;
        volatile boolean active = true;

        Watch(EventListener<T> listener) {
            this.listener = listener;
        }

        void deliver(final T snapshot) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (lock) {
                documentWatches.remove(this);
                queryWatches.remove(this);
            }
        }
    }

    private class DocumentWatch extends Watch<DocumentSnapshot> {
        final String path;

        DocumentWatch(String path, EventListener<DocumentSnapshot> listener) {
            super(listener);
            this.path = path;
        }
    }

    private class QueryWatch extends Watch<QuerySnapshot> {
        final Query query;
        List<DocumentSnapshot> last = new ArrayList<>();

        QueryWatch(Query query, EventListener<QuerySnapshot> listener) {
            super(listener);
            this.query = query;
        }

        /**
         * Runs the query again and, if its result changed, sends the new result with its changes.
         */
        void update(boolean first) {
            List<DocumentSnapshot> current = query.select(documents);
            List<DocumentChange> changes = new ArrayList<>();
            Map<String, DocumentSnapshot> before = new HashMap<>();
            for (DocumentSnapshot s : last) {
                before.put(s.path, s);
            }
            Map<String, DocumentSnapshot> after = new HashMap<>();
            for (DocumentSnapshot s : current) {
                after.put(s.path, s);
            }
            for (DocumentSnapshot s : last) {
                if (!after.containsKey(s.path)) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, s));
                }
            }
            for (DocumentSnapshot s : current) {
                DocumentSnapshot old = before.get(s.path);
                if (old == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, s));
                } else if (!Objects.equals(old.data, s.data)) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, s));
                }
            }
            boolean reordered = !changes.isEmpty() || !pathsOf(last).equals(pathsOf(current));
            last = current;
            if (first || reordered) {
                deliver(new QuerySnapshot(current, changes));
            }
        }
    }

    private static List<String> pathsOf(List<DocumentSnapshot> snapshots) {
        List<String> paths = new ArrayList<>();
        for (DocumentSnapshot s : snapshots) {
            paths.add(s.path);
        }
        return paths;
    }

    ListenerRegistration watchDocument(String path, EventListener<DocumentSnapshot> listener) {
        synchronized (lock) {
            DocumentWatch watch = new DocumentWatch(path, listener);
            documentWatches.add(watch);
            watch.deliver(new DocumentSnapshot(this, path, documents.get(path)));
            return watch;
        }
    }

    ListenerRegistration watchQuery(Query query, EventListener<QuerySnapshot> listener) {
        synchronized (lock) {
            QueryWatch watch = new QueryWatch(query, listener);
            queryWatches.add(watch);
            watch.update(true);
            return watch;
        }
    }

    // Called with the lock held, after the document at path changed.
    private void notifyWatchers(String path) {
        DocumentSnapshot snapshot = null;
        for (DocumentWatch watch : documentWatches) {
            if (watch.path.equals(path)) {
                if (snapshot == null) {
                    snapshot = new DocumentSnapshot(this, path, documents.get(path));
                }
                watch.deliver(snapshot);
            }
        }
        for (QueryWatch watch : queryWatches) {
            if (watch.query.covers(path)) {
                watch.update(false);
            }
        }
    }

    /**
     * Encoding of written values and copies of stored ones.
     */
    static final class Values {
        private Values() {
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> encodeMap(Object data) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
                result.put(entry.getKey(), encode(entry.getValue()));
            }
            return result;
        }

        static Object encode(Object value) {
            if (value instanceof FieldValue) {
                return new Date(); // serverTimestamp(), filled at write
            }
            if (value instanceof Integer) {
                return ((Integer) value).longValue();
            }
            if (value instanceof Map) {
                return encodeMap(value);
            }
            if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(encode(item));
                }
                return list;
            }
            return copy(value);
        }

        @SuppressWarnings("unchecked")
        static Object copy(Object value) {
            if (value instanceof Map) {
                return copyMap((Map<String, Object>) value);
            }
            if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(copy(item));
                }
                return list;
            }
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            return value;
        }

        static Map<String, Object> copyMap(Map<String, Object> map) {
            Map<String, Object> result = new HashMap<>();
            if (map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    result.put(entry.getKey(), copy(entry.getValue()));
                }
            }
            return result;
        }
    }
}
