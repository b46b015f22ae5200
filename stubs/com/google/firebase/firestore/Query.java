/* Stand-in for Cloud Firestore's Query (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> equalTo = new LinkedHashMap<>();
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private long limit = -1;
    private DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.equalTo.putAll(equalTo);
        query.orderField = orderField;
        query.direction = direction;
        query.limit = limit;
        query.startAfter = startAfter;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.equalTo.put(field, value);
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        // A later orderBy replaces the earlier one here, whereas Firestore adds each orderBy as a
        // further sort key.
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        // Zero gives an empty result and a negative value means no limit in this stub, whereas
        // Firestore rejects a limit that is not positive.
        query.limit = limit;
        return query;
    }

    /** Starts after the given document, in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.startAfter = snapshot;
        return query;
    }

    /** Get; the answer comes back from the "server" a step later than a listener's first snapshot. */
    public Task<QuerySnapshot> get() {
        Task<QuerySnapshot> task = new Task<>();
        Task.post(() -> task.setResult(new QuerySnapshot(run(), new ArrayList<>())));
        return task;
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    List<QueryDocumentSnapshot> run() {
        Comparator<DocumentSnapshot> order = Comparator.comparing(DocumentSnapshot::getId);
        if (orderField != null) {
            // Documents that lack the order field stay in the results and sort first, whereas
            // Firestore's orderBy leaves such documents out.
            order = Comparator.<DocumentSnapshot, Object>comparing(d -> d.getData().get(orderField), Query::compareValues)
                    .thenComparing(order);
        }
        if (direction == Direction.DESCENDING) order = order.reversed();
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documents(path).entrySet()) {
            QueryDocumentSnapshot document = new QueryDocumentSnapshot(entry.getKey(), entry.getValue());
            boolean matches = startAfter == null || order.compare(document, startAfter) > 0;
            for (Map.Entry<String, Object> condition : equalTo.entrySet())
                matches &= Objects.equals(entry.getValue().get(condition.getKey()), condition.getValue());
            if (matches) documents.add(document);
        }
        documents.sort(order);
        if (limit >= 0 && documents.size() > limit) return new ArrayList<>(documents.subList(0, (int) limit));
        return documents;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }
}
