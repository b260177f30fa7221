/*
 * Stand-in for the Firebase Realtime Database's ServerValue: TIMESTAMP is the marker that the
 * in-process database (FirebaseDatabase) replaces by the write's time in milliseconds (a Long).
 */
package com.google.firebase.database;

public class ServerValue {
    public static final Object TIMESTAMP = new Object();

    private ServerValue() {
    }
}
