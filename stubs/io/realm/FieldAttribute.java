/*
 * Stand-in for io.realm.FieldAttribute (Realm Java 5.x), with the attribute this app uses. A
 * REQUIRED String field added in a migration starts as "" instead of null.
 */
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
