/*
 * Stand-in for the Firebase Realtime Database's ServerValue: TIMESTAMP is the marker that the
 * in-process database (FirebaseDatabase) replaces by the write's time in milliseconds (a Long).
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
