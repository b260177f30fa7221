/*
 * Stand-in for Cloud Firestore's QuerySnapshot (see FirebaseFirestore): the documents a query
 * matched, in its order, and the changes since the listener's previous snapshot (for get() and a
 * listener's first snapshot, every document as ADDED).
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
        this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    /** For the social server replacement and the tests (see FirebaseFirestore). */
    public int size() {
        return documents.size();
    }
}
