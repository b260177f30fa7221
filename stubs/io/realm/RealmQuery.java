/*
 * Stand-in for io.realm.RealmQuery (Realm Java 5.x), with the conditions this app uses. A query
 * runs over the stored objects of one class (Realm.where) or over earlier results
 * (RealmResults.where). Conditions are ANDed; or() starts an alternative, and AND binds tighter
 * than OR, as in Realm (a.b.or().c means (a AND b) OR c); beginGroup/endGroup bracket a part.
 * Every method changes this query and returns it. String comparisons are case-sensitive.
 * sort calls are applied in call order as stable sorts, so a later sort becomes the primary key
 * and earlier ones break its ties, as in Realm.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object object);
    }

    /** Alternatives (ORed), each a list of conditions (ANDed). */
    private static final class Group implements Condition {
        final List<List<Condition>> branches = new ArrayList<>();

        Group() {
            branches.add(new ArrayList<Condition>());
        }

        List<Condition> current() {
            return branches.get(branches.size() - 1);
        }

        @Override
        public boolean test(Object object) {
            for (List<Condition> branch : branches) {
                boolean all = true;
                for (Condition c : branch) {
                    if (!c.test(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<E> base;
    private final Deque<Group> groups = new ArrayDeque<>();
    private final List<Object[]> sorts = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz, List<E> base) {
        this.store = store;
        this.clazz = clazz;
        this.base = base;
        groups.push(new Group());
    }

    /** Adds the condition that test holds for the field's value. */
    private RealmQuery<E> add(final String fieldName, final Condition test) {
        groups.peek().current().add(object -> test.test(RealmStore.get(object, fieldName)));
        return this;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Date) return ((Date) value).getTime();
        return null;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> Objects.equals(toLong(v), value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, Arrays.asList(values)::contains);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).startsWith(value));
    }

    public RealmQuery<E> endsWith(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).endsWith(value));
    }

    /** On a long (or Date, as milliseconds) field. */
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> toLong(v) != null && toLong(v) >= value);
    }

    /** On a long (or Date, as milliseconds) field. */
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> toLong(v) != null && toLong(v) <= value);
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        groups.peek().current().add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        groups.pop();
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().branches.add(new ArrayList<Condition>());
        return this;
    }

    /** Conditions are ANDed anyway; this only reads well. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sorts.add(new Object[]{fieldName, sortOrder});
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        Group root = groups.peek();
        List<E> source = base != null ? base : (List<E>) store.snapshot(clazz);
        List<E> result = new ArrayList<>();
        for (E object : source) {
            if (root.test(object)) {
                result.add(object);
            }
        }
        for (Object[] s : sorts) {
            sortList(result, (String) s[0], (Sort) s[1]);
        }
        return new RealmResults<>(store, clazz, result);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    /** Stable sort by one field: null first when ascending. */
    static <T> void sortList(List<T> list, final String fieldName, Sort order) {
        Comparator<T> comparator = new Comparator<T>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public int compare(T a, T b) {
                Object x = RealmStore.get(a, fieldName);
                Object y = RealmStore.get(b, fieldName);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return ((Comparable) x).compareTo(y);
            }
        };
        Collections.sort(list, order == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
    }
}
