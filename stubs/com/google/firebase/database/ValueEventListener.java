/*
 * Stand-in for the Firebase Realtime Database's ValueEventListener: called on the main looper. No
 * nullness annotations: the Kotlin callers override it with nullable parameters.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
