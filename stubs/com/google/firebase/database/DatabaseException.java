/*
 * Stand-in for the Firebase Realtime Database's DatabaseException: thrown by setValue for a value
 * the database cannot hold.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
