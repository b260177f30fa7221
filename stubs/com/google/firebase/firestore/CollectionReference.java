/*
 * Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore): a query over one
 * collection that also names its documents and adds new ones with a generated id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;


public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null);
    }

    /**
     * The document at this relative path; it may hold more segments ("uid/post/id").
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document(FirebaseFirestore.newId());
        reference.set(data);
        return Tasks.forResult(reference);
    }
}
