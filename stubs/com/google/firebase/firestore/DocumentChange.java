/*
 * Stand-in for Cloud Firestore's DocumentChange (see FirebaseFirestore): one document added to,
 * removed from or modified in a query's result.
 */
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /**
     * The document after the change (for REMOVED, as it was last seen by the query).
     */
    public DocumentSnapshot getDocument() {
        return document;
    }
}
