/*
 * Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): reads, writes and
 * watches one document of the in-process store. Every returned Task is already complete.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return FirebaseFirestore.lastSegment(path);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.readDocument(path));
    }

    /**
     * Replaces the whole document (data is a Map).
     */
    public Task<Void> set(Object data) {
        return firestore.write(path, FirebaseFirestore.Values.encodeMap(data), false, false);
    }

    /**
     * Changes the given fields; fails if there is no document.
     */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(path, FirebaseFirestore.Values.encodeMap(data), true, true);
    }

    /**
     * Deletes the document (not its sub-collections, as in Firestore).
     */
    public Task<Void> delete() {
        return firestore.write(path, null, false, false);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watchDocument(path, listener);
    }
}
