/*
 * Stand-in for io.realm.RealmChangeListener (Realm Java 5.x): called with the Realm instance after
 * each commit to its file. A Java interface, so Kotlin callers can pass a lambda.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
