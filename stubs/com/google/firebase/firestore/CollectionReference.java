/*
 * Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore): a query over one
 * collection that also names its documents and adds new ones with a generated id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;


public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null);
    }

    public String getId() {
        return FirebaseFirestore.lastSegment(collectionPath);
    }

    public String getPath() {
        return collectionPath;
    }

    /**
     * The document that holds this collection, or null for a top-level collection.
     */
    public DocumentReference getParent() {
        String parent = FirebaseFirestore.parentPath(collectionPath);
        return parent == null ? null : new DocumentReference(firestore, parent);
    }

    /**
     * The document at this relative path; it may hold more segments ("uid/post/id").
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.checkPath(collectionPath + "/" + documentPath, false));
    }

    public DocumentReference document() {
        return document(firestore.newId());
    }

    public Task<DocumentReference> add(Object data) {
        final DocumentReference reference = document();
        Task<Void> write = reference.set(data);
        TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        if (write.isSuccessful()) {
            source.setResult(reference);
        } else {
            source.setException(write.getException());
        }
        return source.getTask();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CollectionReference && ((CollectionReference) o).collectionPath.equals(collectionPath);
    }

    @Override
    public int hashCode() {
        return collectionPath.hashCode();
    }
}
