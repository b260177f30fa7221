/*
 * Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): one document as it was
 * when the snapshot was taken. getData and get hand out copies (HashMap, ArrayList, Long, Double,
 * java.util.Date), so callers may change them freely.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore firestore;
    final String path;
    // the stored fields (never changed once stored), or null if the document does not exist
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * The document's fields, or null if it does not exist.
     */
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.Values.copyMap(data);
    }

    /**
     * The value of a field, or null.
     */
    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.Values.copy(data.get(field));
    }

    public String getId() {
        return FirebaseFirestore.lastSegment(path);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }
}
