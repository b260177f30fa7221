/*
 * Stand-in for Cloud Firestore's ListenerRegistration: remove() stops a snapshot listener, also
 * from snapshots already on their way to the main looper.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
