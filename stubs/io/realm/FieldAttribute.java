/*
 * Stand-in for io.realm.FieldAttribute (Realm Java 5.x), with the attribute this app uses. A
 * REQUIRED field added in a migration starts at its type's empty value ("" for a String) instead
 * of null.
 */
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
