/*
 * Stand-in for Cloud Firestore's EventListener: gets snapshots on the main looper. No nullness
 * annotations: the Kotlin callers override it with nullable parameters.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
