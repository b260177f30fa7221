/*
 * Stand-in for io.realm.RealmObject (Realm Java 5.x), the base class of the app's models. A model
 * object is "managed" while the store of a Realm holds it; then deleteFromRealm removes it.
 */
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, or null for a detached (unmanaged) object. */
    transient RealmStore realm$store;

    /** Removes this stored object from its Realm; only inside a write transaction. */
    public final void deleteFromRealm() {
        realm$store.delete(this);
    }
}
