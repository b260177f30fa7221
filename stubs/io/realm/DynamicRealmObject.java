/*
 * Stand-in for io.realm.DynamicRealmObject (Realm Java 5.x): one stored object of a file being
 * migrated, read and written by field name.
 */
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DynamicRealmObject {

    private final JsonObject row;

    DynamicRealmObject(JsonObject row) {
        this.row = row;
    }

    public String getString(String fieldName) {
        JsonElement value = row.get(fieldName);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public void set(String fieldName, Object value) {
        row.add(fieldName, RealmStore.GSON.toJsonTree(value));
    }
}
