/*
 * Stand-in for io.realm.DynamicRealm (Realm Java 5.x): the stored file's data, untyped, handed to a
 * RealmMigration. Only getSchema is used by this app.
 */
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
