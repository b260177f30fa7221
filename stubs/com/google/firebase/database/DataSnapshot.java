/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): the value at
 * a path when it was read. getValue() gives a fresh copy each time: a HashMap for an inner node
 * (an ArrayList when its keys are 0..n-1), String, Boolean, Long or Double for a leaf, null when
 * there is nothing.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
