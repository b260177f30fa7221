/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): the value at
 * a path when it was read. getValue() gives a fresh copy each time: a HashMap for an inner node,
 * the stored leaf (String or Long), null when there is nothing.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
