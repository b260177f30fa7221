/*
 * Stand-in for io.realm.RealmObjectSchema (Realm Java 5.x): one class of a file being migrated,
 * its rows (JSON objects), with the members this app's migration calls.
 */
package io.realm;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;

public class RealmObjectSchema {

    /** Called once for each stored object of the class. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    final List<JsonObject> rows;

    RealmObjectSchema(List<JsonObject> rows) {
        this.rows = rows;
    }

    /** Adds the field to every object: "" for a REQUIRED String, else null. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean required = Arrays.asList(attributes).contains(FieldAttribute.REQUIRED);
        for (JsonObject row : rows) {
            row.add(fieldName, required && fieldType == String.class ? new JsonPrimitive("") : null);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (JsonObject row : rows) {
            function.apply(new DynamicRealmObject(row));
        }
        return this;
    }
}
