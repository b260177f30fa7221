/*
 * Stand-in for io.realm.DynamicRealmObject (Realm Java 5.x): one stored object of a file being
 * migrated, read and written by field name.
 */
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DynamicRealmObject {

    private final RealmObjectSchema schema;
    private final JsonObject row;

    DynamicRealmObject(RealmObjectSchema schema, JsonObject row) {
        this.schema = schema;
        this.row = row;
    }

    private void checkField(String fieldName) {
        if (!schema.fields.contains(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
    }

    public String getString(String fieldName) {
        checkField(fieldName);
        JsonElement value = row.get(fieldName);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public void set(String fieldName, Object value) {
        checkField(fieldName);
        row.add(fieldName, RealmStore.toJsonValue(value));
    }
}
