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
 * Stored values: integers read back as Long, floating numbers as Double, maps as HashMap, lists
 * as ArrayList, dates as java.util.Date; FieldValue.serverTimestamp() is replaced by the time of
 * the write (a Date).
 *
 * Nothing here writes the fields the real service fills on its server (counts in users/<uid>,
 * users/<uid>/followers, hashtag/<tag>/posts, PID/<pid>, ...): a server replacement does that with
 * the same public API, from any thread, e.g. document("users/" + uid).get().getResult() (complete
 * on return), collectionGroup("following").addSnapshotListener(...) to observe every user's
 * following collection, and set/update to write. resetStandIn empties the store between tests.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Object lock = new Object();
    // document path -> stored fields
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<DocumentWatch> documentWatches = new ArrayList<>();
    private final List<QueryWatch> queryWatches = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * For tests: empties the store and drops every snapshot listener.
     */
    public static synchronized void resetStandIn() {
        if (instance != null) {
            synchronized (instance.lock) {
                instance.documents.clear();
                instance.documentWatches.clear();
                instance.queryWatches.clear();
            }
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    /**
     * Every collection with this id, wherever it is (e.g. "following" of every user).
     */
    public Query collectionGroup(String collectionId) {
        if (collectionId.isEmpty() || collectionId.contains("/")) {
            throw new IllegalArgumentException("Invalid collection id: " + collectionId);
        }
        return new Query(this, null, collectionId);
    }

    // MARK: paths

    static String checkPath(String path, boolean collection) {
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (empty segment): " + path);
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " path, it has " + segments.length + " segments: " + path);
        }
        return path;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String parentPath(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? null : path.substring(0, i);
    }

    String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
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
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (lock) {
            Map<String, Object> old = documents.get(path);
            if (mustExist && old == null) {
                source.setException(new FirebaseFirestoreException("No document to update: " + path,
                        FirebaseFirestoreException.Code.NOT_FOUND));
                return source.getTask();
            }
            Map<String, Object> updated = data;
            if (merge && data != null) {
                updated = Values.copyMap(old);
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    Values.setField(updated, entry.getKey(), entry.getValue());
                }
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
        source.setResult(null);
        return source.getTask();
    }

    // MARK: snapshot listeners

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private class DocumentWatch implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean active = true;

        DocumentWatch(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        void deliver(final DocumentSnapshot snapshot) {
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
            }
        }
    }

    private class QueryWatch implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        List<DocumentSnapshot> last = new ArrayList<>();
        volatile boolean active = true;

        QueryWatch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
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
                final QuerySnapshot snapshot = new QuerySnapshot(current, changes);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            listener.onEvent(snapshot, null);
                        }
                    }
                });
            }
        }

        @Override
        public void remove() {
            active = false;
            synchronized (lock) {
                queryWatches.remove(this);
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

        static Map<String, Object> encodeMap(Object data) {
            if (!(data instanceof Map)) {
                throw new IllegalArgumentException("Document data must be a Map, not " + data);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Field names must be strings: " + entry.getKey());
                }
                result.put((String) entry.getKey(), encode(entry.getValue()));
            }
            return result;
        }

        static Object encode(Object value) {
            if (value == null || value instanceof String || value instanceof Boolean
                    || value instanceof DocumentReference) {
                return value;
            }
            if (value instanceof FieldValue) {
                return new Date(); // serverTimestamp(), filled at write
            }
            if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            if (value instanceof Float || value instanceof Double) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof Map) {
                return encodeMap(value);
            }
            if (value instanceof List || value instanceof Object[]) {
                List<Object> list = new ArrayList<>();
                for (Object item : value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value)) {
                    list.add(encode(item));
                }
                return list;
            }
            throw new IllegalArgumentException("Unsupported type for Firestore: " + value.getClass().getName());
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

        /**
         * The value at a field path ("a" or "a.b"), or null.
         */
        @SuppressWarnings("unchecked")
        static Object getField(Map<String, Object> data, String field) {
            Object current = data;
            for (String part : field.split("\\.")) {
                if (!(current instanceof Map)) {
                    return null;
                }
                current = ((Map<String, Object>) current).get(part);
            }
            return current;
        }

        static boolean hasField(Map<String, Object> data, String field) {
            Object current = data;
            String[] parts = field.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(parts[i])) {
                    return false;
                }
                current = ((Map<?, ?>) current).get(parts[i]);
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        static void setField(Map<String, Object> data, String field, Object value) {
            String[] parts = field.split("\\.");
            Map<String, Object> current = data;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = current.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    current.put(parts[i], next);
                }
                current = (Map<String, Object>) next;
            }
            current.put(parts[parts.length - 1], value);
        }

        private static int typeRank(Object v) {
            if (v == null) return 0;
            if (v instanceof Boolean) return 1;
            if (v instanceof Number) return 2;
            if (v instanceof Date) return 3;
            if (v instanceof String) return 4;
            if (v instanceof DocumentReference) return 5;
            if (v instanceof List) return 6;
            return 7; // Map
        }

        /**
         * Firestore's order of values: null, booleans, numbers, dates, strings, references, arrays, maps.
         */
        @SuppressWarnings("unchecked")
        static int compare(Object a, Object b) {
            int ra = typeRank(a);
            int rb = typeRank(b);
            if (ra != rb) {
                return Integer.compare(ra, rb);
            }
            switch (ra) {
                case 0:
                    return 0;
                case 1:
                    return Boolean.compare((Boolean) a, (Boolean) b);
                case 2:
                    if (a instanceof Long && b instanceof Long) {
                        return Long.compare((Long) a, (Long) b);
                    }
                    return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
                case 3:
                    return ((Date) a).compareTo((Date) b);
                case 4:
                    return ((String) a).compareTo((String) b);
                case 5:
                    return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
                case 6: {
                    List<Object> la = (List<Object>) a;
                    List<Object> lb = (List<Object>) b;
                    for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                        int c = compare(la.get(i), lb.get(i));
                        if (c != 0) {
                            return c;
                        }
                    }
                    return Integer.compare(la.size(), lb.size());
                }
                default: {
                    List<String> ka = new ArrayList<>(((Map<String, Object>) a).keySet());
                    List<String> kb = new ArrayList<>(((Map<String, Object>) b).keySet());
                    Collections.sort(ka);
                    Collections.sort(kb);
                    for (int i = 0; i < Math.min(ka.size(), kb.size()); i++) {
                        int c = ka.get(i).compareTo(kb.get(i));
                        if (c == 0) {
                            c = compare(((Map<String, Object>) a).get(ka.get(i)), ((Map<String, Object>) b).get(kb.get(i)));
                        }
                        if (c != 0) {
                            return c;
                        }
                    }
                    return Integer.compare(ka.size(), kb.size());
                }
            }
        }
    }
}
