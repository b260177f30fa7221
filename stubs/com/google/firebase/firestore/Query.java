/*
 * Stand-in for Cloud Firestore's Query (see FirebaseFirestore): the documents of one collection,
 * or of every collection with one id (collectionGroup), ordered by orderBy fields (a document
 * without such a field is left out, as in Firestore; ties, and queries without orderBy, go by
 * document path), starting after a cursor (startAfter: values of the orderBy fields in order),
 * and cut at limit. The app orders by dates only, so values of one field compare as Comparables.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    // one of the two: the collection's path, or the collection id of a collection group query
    final String collectionPath;
    final String collectionGroupId;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;
    private final Object[] startAfter;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, String collectionGroupId) {
        this(firestore, collectionPath, collectionGroupId, Collections.<String>emptyList(),
                Collections.<Direction>emptyList(), null, -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, String collectionGroupId,
                  List<String> orderFields, List<Direction> orderDirections, Object[] startAfter, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.collectionGroupId = collectionGroupId;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.startAfter = startAfter;
        this.limit = limit;
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        return new Query(firestore, collectionPath, collectionGroupId, fields, directions, startAfter, limit);
    }

    public Query limit(long limit) {
        return new Query(firestore, collectionPath, collectionGroupId, orderFields, orderDirections, startAfter, limit);
    }

    public Query startAfter(Object... fieldValues) {
        Object[] cursor = new Object[fieldValues.length];
        for (int i = 0; i < fieldValues.length; i++) {
            cursor[i] = FirebaseFirestore.Values.encode(fieldValues[i]);
        }
        return new Query(firestore, collectionPath, collectionGroupId, orderFields, orderDirections, cursor, limit);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = firestore.runQuery(this);
        return Tasks.forResult(new QuerySnapshot(documents, addedChanges(documents)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watchQuery(this, listener);
    }

    private static List<DocumentChange> addedChanges(List<DocumentSnapshot> documents) {
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        return changes;
    }

    /**
     * Whether a document at this path belongs to the queried collection(s).
     */
    boolean covers(String documentPath) {
        String parent = FirebaseFirestore.parentPath(documentPath);
        if (collectionPath != null) {
            return collectionPath.equals(parent);
        }
        return parent != null && FirebaseFirestore.lastSegment(parent).equals(collectionGroupId);
    }

    // Called with the store's lock held.
    List<DocumentSnapshot> select(Map<String, Map<String, Object>> documents) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            if (!covers(entry.getKey())) {
                continue;
            }
            if (entry.getValue().keySet().containsAll(orderFields)) {
                result.add(new DocumentSnapshot(firestore, entry.getKey(), entry.getValue()));
            }
        }
        Collections.sort(result, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                for (int i = 0; i < orderFields.size(); i++) {
                    int c = compareValues(a.data.get(orderFields.get(i)), b.data.get(orderFields.get(i)));
                    if (c != 0) {
                        return orderDirections.get(i) == Direction.DESCENDING ? -c : c;
                    }
                }
                // Firestore's implicit last order: the document name, in the last orderBy's direction.
                int c = a.path.compareTo(b.path);
                return !orderDirections.isEmpty() && orderDirections.get(orderDirections.size() - 1) == Direction.DESCENDING ? -c : c;
            }
        });
        if (startAfter != null) {
            List<DocumentSnapshot> after = new ArrayList<>();
            for (DocumentSnapshot document : result) {
                if (isAfterCursor(document)) {
                    after.add(document);
                }
            }
            result = after;
        }
        if (limit >= 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    private boolean isAfterCursor(DocumentSnapshot document) {
        for (int i = 0; i < startAfter.length; i++) {
            int c = compareValues(document.data.get(orderFields.get(i)), startAfter[i]);
            if (orderDirections.get(i) == Direction.DESCENDING) {
                c = -c;
            }
            if (c != 0) {
                return c > 0;
            }
        }
        // equal on every cursor value: startAfter leaves it out
        return false;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }
}
