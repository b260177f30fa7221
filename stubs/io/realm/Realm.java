/*
 * Stand-in for io.realm.Realm (Realm Java 5.x), with the members this app calls. Realm's runtime
 * needs its Android-only native library, which cannot load here.
 *
 * Each Realm instance is a handle on the in-memory store of its configuration's file (RealmStore):
 * queries read the stored plain model objects, writes happen between beginTransaction and
 * commitTransaction, and every commit writes the whole store to the file and then calls the
 * change listeners of every open instance of that file (on the committing thread for instances
 * opened on it). The file is read back when a Realm for it opens while none is open, and again
 * when it was changed by another writer, such as a restore that unzips a backup over
 * default.realm: see RealmStore for the rule. An older schema version in the file runs the
 * configuration's RealmMigration through DynamicRealm first.
 *
 * Each getDefaultInstance() call returns its own instance; close() ends it and drops its
 * listeners.
 */
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    final Thread thread;
    final Looper looper;
    private final List<RealmChangeListener<Realm>> listeners = new ArrayList<>();
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.thread = Thread.currentThread();
        this.looper = Looper.myLooper();
        this.store = RealmStore.open(configuration, this);
    }

    /** Remembers the application context: its files folder holds the Realm files. */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized void removeDefaultConfiguration() {
        defaultConfiguration = null;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        return new Realm(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz, null);
    }

    public void beginTransaction() {
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        try {
            store.write();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
        store.notifyListeners();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Ends the write transaction without writing: the changes made in it are dropped, as the
     *  store reads back the last commit from the file. */
    public void cancelTransaction() {
        try {
            store.rollback();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.createObject(clazz, primaryKeyValue);
    }

    /** Inserts a managed copy of object, or copies its fields onto the stored object with the same
     *  primary key; returns the stored object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyToRealmOrUpdate(object);
    }

    /** A detached copy of a stored object: changing it changes nothing stored. */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        @SuppressWarnings("unchecked")
        E copy = (E) RealmStore.newInstance(realmObject.getClass());
        RealmStore.copyFields(realmObject, copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void notifyListeners() {
        List<RealmChangeListener<Realm>> copy;
        synchronized (listeners) {
            if (closed) {
                return;
            }
            copy = new ArrayList<>(listeners);
        }
        for (RealmChangeListener<Realm> listener : copy) {
            if (closed) {
                return;
            }
            listener.onChange(this);
        }
    }

    /** Ends this instance: its listeners are dropped. A write transaction left open is ended
     *  without writing. Closing twice does nothing. */
    public void close() {
        synchronized (listeners) {
            if (closed) {
                return;
            }
            closed = true;
            listeners.clear();
        }
        if (inTransaction) {
            inTransaction = false;
            store.writeLock.unlock();
        }
        store.close(this);
    }
}
