/*
 * Stand-in for io.realm.internal.RealmObjectProxy (Realm Java 5.x), the interface of the proxy
 * classes Realm generates. This stand-in stores the plain model objects, so nothing implements it;
 * the models only test for it.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
