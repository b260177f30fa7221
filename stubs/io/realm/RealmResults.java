/*
 * Stand-in for io.realm.RealmResults (Realm Java 5.x): the stored objects a query found, in a fixed
 * list (like the snapshot Realm iterates over), with the members this app calls. The objects are
 * the stored ones, so writing their fields inside a transaction changes what is stored.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<E> list;

    RealmResults(RealmStore store, Class<E> clazz, List<E> list) {
        this.store = store;
        this.clazz = clazz;
        this.list = list;
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** A query over these results only. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, clazz, new ArrayList<>(list));
    }

    /** These results re-sorted (stably) by one field: the new sort becomes the primary key. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(list);
        RealmQuery.sortList(sorted, fieldName, sortOrder);
        return new RealmResults<>(store, clazz, sorted);
    }

    /** The sum of a number field (as a Double); 0 when empty. */
    public Number sum(String fieldName) {
        double sum = 0;
        for (E object : list) {
            sum += ((Number) RealmStore.get(object, fieldName)).doubleValue();
        }
        return sum;
    }

    public E last() {
        return list.get(list.size() - 1);
    }

    /** Deletes these objects from the Realm (inside a write transaction) and empties the list. */
    public boolean deleteAllFromRealm() {
        store.deleteAll(list);
        boolean any = !list.isEmpty();
        list.clear();
        return any;
    }
}
