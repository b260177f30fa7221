/*
 * Stand-in for io.realm.RealmObjectSchema (Realm Java 5.x): one class of a file being migrated,
 * its field names and its rows (JSON objects), with the members this app's migration calls.
 */
package io.realm;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class RealmObjectSchema {

    /** Called once for each stored object of the class. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    final String className;
    final String javaClassName;
    final LinkedHashSet<String> fields;
    final List<JsonObject> rows;

    RealmObjectSchema(String className, String javaClassName, LinkedHashSet<String> fields, List<JsonObject> rows) {
        this.className = className;
        this.javaClassName = javaClassName;
        this.fields = fields;
        this.rows = rows;
    }

    /** Adds the field to every object: null, or with REQUIRED (or a primitive type) the type's
     *  empty value ("", 0, false, the epoch). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.contains(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        boolean required = fieldType.isPrimitive();
        if (attributes != null) {
            for (FieldAttribute attribute : attributes) {
                required |= attribute == FieldAttribute.REQUIRED;
            }
        }
        Object value = null;
        if (required) {
            if (fieldType == String.class) value = "";
            else if (fieldType == boolean.class || fieldType == Boolean.class) value = false;
            else if (fieldType == Date.class) value = new Date(0);
            else if (fieldType == double.class || fieldType == Double.class
                    || fieldType == float.class || fieldType == Float.class) value = 0.0;
            else value = 0L;
        }
        fields.add(fieldName);
        for (JsonObject row : rows) {
            row.add(fieldName, RealmStore.toJsonValue(value));
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (JsonObject row : rows) {
            function.apply(new DynamicRealmObject(this, row));
        }
        return this;
    }
}
