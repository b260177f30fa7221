/*
 * Stand-in for the Firebase Realtime Database's DatabaseError, the argument of
 * ValueEventListener.onCancelled. The in-process database has no access rules, so it never
 * cancels a listener and makes none.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
