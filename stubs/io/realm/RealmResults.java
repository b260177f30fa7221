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
        RealmQuery.sortList(sorted, clazz, fieldName, sortOrder);
        return new RealmResults<>(store, clazz, sorted);
    }

    /** Long for integer fields, Double for floating-point ones; 0 when empty. */
    public Number sum(String fieldName) {
        Class<?> type = RealmStore.field(clazz, fieldName).getType();
        boolean floating = type == double.class || type == float.class || type == Double.class || type == Float.class;
        if (!floating && !(type.isPrimitive() || Number.class.isAssignableFrom(type)) || type == boolean.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number field.");
        }
        double doubleSum = 0;
        long longSum = 0;
        for (E object : list) {
            Number value = (Number) RealmStore.get(object, fieldName);
            if (value != null) {
                doubleSum += value.doubleValue();
                longSum += value.longValue();
            }
        }
        return floating ? (Number) doubleSum : (Number) longSum;
    }

    public E last() {
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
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
