/*
 * Stand-in for Realm Java's storage engine (its native core and the file it keeps), the part that
 * Realm, RealmQuery, RealmResults and RealmObject of this stand-in share. Not a Realm class.
 *
 * One store per Realm file (by absolute path) per process. It keeps the plain model objects of each
 * class in insertion order, so field reads and writes on stored ("managed") objects persist, as
 * Realm's bytecode transformer made them. Every commit writes all stored objects to the file as
 * JSON (Gson; Date as epoch milliseconds), with the schema version:
 *   {"schemaVersion": 27, "tables": {"ClosetItem": {"rows": [{...}, ...]}, ...}}
 * and the file is read back when a Realm for it opens while no other instance of it is open.
 *
 * Rule by which a file written by someone else is seen (a restore unzips a backup over
 * default.realm while the app's screens keep Realm instances open, then goes on using
 * Realm.getDefaultInstance()): whenever a Realm is opened and no write transaction is running on
 * the store, the file's size, modification time and identity are compared with those the store
 * last wrote or read. If they differ, the store's content is replaced by the file's (migrated first
 * when its schema version is older, then written back), and the change listeners of the open
 * instances are called as after a commit. Objects handed out before the reload are detached.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    static final Gson GSON = new GsonBuilder().serializeNulls()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    if (value == null) out.nullValue(); else out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return new Date(in.nextLong());
                }
            }).create();

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    private long schemaVersion;
    private final LinkedHashMap<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Realm> openRealms = new ArrayList<>();
    private Object fileStamp;
    private RealmConfiguration config;

    private RealmStore(File file) {
        this.file = file;
    }

    /** The store of the configuration's file, read (and migrated) from the file when needed. */
    static RealmStore open(RealmConfiguration config, Realm realm) {
        RealmStore store;
        synchronized (STORES) {
            String path = config.getFile().getAbsolutePath();
            store = STORES.get(path);
            if (store == null) {
                store = new RealmStore(config.getFile());
                STORES.put(path, store);
                store.schemaVersion = -1;
            }
        }
        boolean reloaded;
        synchronized (store) {
            reloaded = store.prepare(config);
            store.openRealms.add(realm);
        }
        if (reloaded) {
            store.notifyListeners();
        }
        return store;
    }

    /** Reads the file when it is new to this store or was changed by another writer; migrates. */
    private boolean prepare(RealmConfiguration config) {
        this.config = config;
        boolean reloaded = false;
        if (!writeLock.isLocked()) {
            Object stamp = readStamp();
            if (schemaVersion < 0 || !Objects.equals(stamp, fileStamp)) {
                reloaded = schemaVersion >= 0;
                JsonObject root = null;
                if (stamp != null) {
                    try {
                        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                        root = JsonParser.parseString(text).getAsJsonObject();
                    } catch (Exception e) {
                        throw new IllegalStateException("Not a Realm file of this stand-in: " + file, e);
                    }
                }
                if (root == null) {
                    root = new JsonObject();
                    root.addProperty("schemaVersion", config.getSchemaVersion());
                    root.add("tables", new JsonObject());
                }
                load(root, config);
                write();
                return reloaded;
            }
        }
        if (schemaVersion != config.getSchemaVersion()) {
            load(toJson(), config);
            write();
        }
        return reloaded;
    }

    /** Replaces the content with root's (the config's classes, by simple name), running the
     *  config's migration when root is older. */
    private void load(JsonObject root, RealmConfiguration config) {
        long fileVersion = root.get("schemaVersion").getAsLong();
        long version = config.getSchemaVersion();
        JsonObject tablesJson = root.getAsJsonObject("tables");
        Map<String, RealmObjectSchema> schemas = new LinkedHashMap<>();
        for (Class<?> cls : config.getClasses()) {
            List<JsonObject> rows = new ArrayList<>();
            JsonObject table = tablesJson.getAsJsonObject(cls.getSimpleName());
            if (table != null) {
                for (JsonElement row : table.getAsJsonArray("rows")) rows.add(row.getAsJsonObject());
            }
            schemas.put(cls.getSimpleName(), new RealmObjectSchema(rows));
        }
        if (fileVersion < version) {
            config.getMigration().migrate(new DynamicRealm(new RealmSchema(schemas)), fileVersion, version);
        }
        tables.clear();
        for (Class<?> cls : config.getClasses()) {
            List<RealmObject> list = new ArrayList<>();
            for (JsonObject row : schemas.get(cls.getSimpleName()).rows) {
                RealmObject object = (RealmObject) GSON.fromJson(row, cls);
                object.realm$store = this;
                list.add(object);
            }
            tables.put(cls, list);
        }
        schemaVersion = version;
    }

    private JsonObject toJson() {
        JsonObject tablesJson = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            JsonObject table = new JsonObject();
            JsonArray rows = new JsonArray();
            for (RealmObject object : entry.getValue()) rows.add(GSON.toJsonTree(object));
            table.add("rows", rows);
            tablesJson.add(entry.getKey().getSimpleName(), table);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.add("tables", tablesJson);
        return root;
    }

    /** Replaces the content with the file's, which holds the last commit. */
    synchronized void rollback() {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            load(JsonParser.parseString(text).getAsJsonObject(), config);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    /** Writes every stored object to the file (through a temporary file and a rename). */
    synchronized void write() {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            File tmp = new File(dir, file.getName() + ".tmp");
            Files.write(tmp.toPath(), GSON.toJson(toJson()).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            fileStamp = readStamp();
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    private Object readStamp() {
        try {
            BasicFileAttributes a = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return a.size() + "/" + a.lastModifiedTime().toString() + "/" + a.fileKey();
        } catch (IOException e) {
            return null;
        }
    }

    /** When the last instance closes, the content is dropped (as Realm closes the file), so the
     *  next open reads the file again, as after a restart. */
    synchronized void close(Realm realm) {
        openRealms.remove(realm);
        if (openRealms.isEmpty() && !writeLock.isLocked()) {
            tables.clear();
            schemaVersion = -1;
        }
    }

    /** Calls the listeners of every open instance: on the committing thread for instances opened
     *  on it, posted to the opening thread's Looper for the others. */
    void notifyListeners() {
        List<Realm> realms;
        synchronized (this) {
            realms = new ArrayList<>(openRealms);
        }
        for (final Realm realm : realms) {
            if (realm.thread == Thread.currentThread() || realm.looper == null) {
                realm.notifyListeners();
            } else {
                new Handler(realm.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        realm.notifyListeners();
                    }
                });
            }
        }
    }

    // ---- tables ----

    synchronized List<RealmObject> snapshot(Class<?> cls) {
        List<RealmObject> list = tables.get(cls);
        return list == null ? new ArrayList<RealmObject>() : new ArrayList<>(list);
    }

    private List<RealmObject> table(Class<?> cls) {
        List<RealmObject> list = tables.get(cls);
        if (list == null) {
            list = new ArrayList<>();
            tables.put(cls, list);
        }
        return list;
    }

    /** A new stored object; its @Required String fields start as "". Fails if an object of cls
     *  with this primary key is stored already. */
    synchronized <E extends RealmObject> E createObject(Class<E> cls, Object primaryKeyValue) {
        Field pk = primaryKey(cls);
        if (findByPrimaryKey(cls, pk, primaryKeyValue) != null) {
            throw new IllegalArgumentException(cls.getSimpleName() + " " + primaryKeyValue + " is stored already");
        }
        E object = newInstance(cls);
        try {
            for (Field f : fields(cls)) {
                if (f.getType() == String.class && f.isAnnotationPresent(Required.class)) f.set(object, "");
            }
            pk.set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        object.realm$store = this;
        table(cls).add(object);
        return object;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Class<E> cls = (Class<E>) object.getClass();
        Field pk = primaryKey(cls);
        E managed;
        try {
            managed = findByPrimaryKey(cls, pk, pk.get(object));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (managed == object) return managed;
        if (managed == null) {
            managed = newInstance(cls);
            managed.realm$store = this;
            table(cls).add(managed);
        }
        copyFields(object, managed);
        return managed;
    }

    synchronized void delete(RealmObject object) {
        List<RealmObject> list = table(object.getClass());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == object) {
                list.remove(i);
                break;
            }
        }
        object.realm$store = null;
    }

    synchronized void deleteAll(List<? extends RealmObject> objects) {
        IdentityHashMap<RealmObject, Boolean> doomed = new IdentityHashMap<>();
        for (RealmObject o : objects) doomed.put(o, true);
        for (List<RealmObject> list : tables.values()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (doomed.containsKey(list.get(i))) list.remove(i).realm$store = null;
            }
        }
    }

    synchronized void deleteAll() {
        for (List<RealmObject> list : tables.values()) {
            for (RealmObject o : list) o.realm$store = null;
            list.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E findByPrimaryKey(Class<E> cls, Field pk, Object value) {
        for (RealmObject o : table(cls)) {
            try {
                if (Objects.equals(pk.get(o), value)) return (E) o;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    // ---- reflection on the plain model classes ----

    /** The persisted fields: instance fields that are neither static nor transient. */
    static synchronized List<Field> fields(Class<?> cls) {
        List<Field> list = FIELDS.get(cls);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(cls, list);
        }
        return list;
    }

    static Field field(Class<?> cls, String name) {
        for (Field f : fields(cls)) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    static Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> cls) {
        for (Field f : fields(cls)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static <E> E newInstance(Class<E> cls) {
        try {
            java.lang.reflect.Constructor<E> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not create " + cls.getName(), e);
        }
    }

    /** Copies every persisted field; Dates are copied so the two objects share no mutable value. */
    static void copyFields(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass())) {
                Object v = f.get(from);
                if (v instanceof Date) v = new Date(((Date) v).getTime());
                f.set(to, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
