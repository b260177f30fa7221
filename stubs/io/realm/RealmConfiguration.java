/*
 * Stand-in for io.realm.RealmConfiguration (Realm Java 5.x): the file, schema version, model
 * classes (from the @RealmModule module) and migration of a Realm, with the Builder members this
 * app calls. Files live in the folder of the context given to Realm.init (getFilesDir()).
 */
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RealmConfiguration {

    private final File file;
    private final long schemaVersion;
    private final List<Class<?>> classes;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.file = new File(Realm.getApplicationContext().getFilesDir(), builder.fileName);
        this.schemaVersion = builder.schemaVersion;
        this.classes = builder.classes;
        this.migration = builder.migration;
    }

    File getFile() {
        return file;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    /** The model classes of the module. */
    List<Class<?>> getClasses() {
        return classes;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private String fileName;
        private long schemaVersion;
        private List<Class<?>> classes;
        private RealmMigration migration;

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** Only the classes listed by the module's @RealmModule(classes = ...) are in the schema. */
        public Builder modules(Object baseModule) {
            classes = Arrays.asList(baseModule.getClass().getAnnotation(RealmModule.class).classes());
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
