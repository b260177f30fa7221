/*
 * Stand-in for Cloud Firestore's FirebaseFirestoreException: the error of a failed Firestore task
 * (the in-process store fails only an update of a missing document).
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
