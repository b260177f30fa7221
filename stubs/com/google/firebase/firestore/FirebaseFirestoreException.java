/*
 * Stand-in for Cloud Firestore's FirebaseFirestoreException: the error of a failed Firestore task
 * (the in-process store fails only an update of a missing document, with NOT_FOUND).
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code {
        NOT_FOUND
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
