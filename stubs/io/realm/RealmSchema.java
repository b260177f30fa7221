/*
 * Stand-in for io.realm.RealmSchema (Realm Java 5.x): the classes of a file being migrated.
 */
package io.realm;

import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes;

    RealmSchema(Map<String, RealmObjectSchema> classes) {
        this.classes = classes;
    }

    /** The class stored under this name (the model's simple name), or null. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
