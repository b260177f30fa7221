/*
 * Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is a marker that the in-process
 * store (FirebaseFirestore) replaces by the time of the write, read back as a java.util.Date.
 */
package com.google.firebase.firestore;

public class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
