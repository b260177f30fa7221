/*
 * Stand-in for the Firebase Realtime Database's DatabaseError, the argument of
 * ValueEventListener.onCancelled. The in-process database has no access rules, so it never
 * cancels a listener and makes none.
 */
package com.google.firebase.database;

public class DatabaseError {
}
