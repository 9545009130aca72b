// Stand-in for Cloud Firestore's Query: equality filters (dotted paths reach into nested maps)
// and one ordering, run against the in-memory database of FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collection;
    private final List<Object[]> filters;
    private final String orderField;
    private final Direction direction;

    Query(FirebaseFirestore db, String collection, List<Object[]> filters, String orderField, Direction direction) {
        this.db = db;
        this.collection = collection;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, FirebaseFirestore.toStored(value)});
        return new Query(db, collection, more, orderField, direction);
    }

    /**
     * A second call replaces the ordering, where Firestore adds it after the first.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(db, collection, filters, field, direction);
    }

    /**
     * Changes come back empty, where Firestore lists each found document as ADDED.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run(), new ArrayList<>()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(new Listener(listener));
    }

    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.documents(collection).entrySet()) {
            boolean matches = orderField == null || valueAt(doc.getValue(), orderField) != null;
            for (Object[] filter : filters) {
                // Numbers of different Java types never match here, where Firestore compares
                // numbers by value.
                matches &= Objects.equals(valueAt(doc.getValue(), (String) filter[0]), filter[1]);
            }
            if (matches) {
                result.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        if (orderField != null) {
            // Ties keep insertion order, where Firestore breaks them by document id.
            Comparator<QueryDocumentSnapshot> order = Comparator.comparing(
                    d -> (Comparable) valueAt(d.getData(), orderField));
            result.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        }
        return result;
    }

    private static Object valueAt(Map<String, Object> data, String path) {
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /** A snapshot listener: the current result at once, then each result that differs. */
    class Listener {
        private final EventListener<QuerySnapshot> callback;
        private List<QueryDocumentSnapshot> last = new ArrayList<>();
        private boolean first = true;
        volatile boolean removed;

        Listener(EventListener<QuerySnapshot> callback) {
            this.callback = callback;
        }

        void refresh() {
            List<QueryDocumentSnapshot> now = run();
            List<DocumentChange> changes = DocumentChange.between(last, now);
            if (!first && changes.isEmpty()) {
                return;
            }
            first = false;
            last = now;
            QuerySnapshot snapshot = new QuerySnapshot(now, changes);
            db.onMainThread(() -> {
                if (!removed) {
                    callback.onEvent(snapshot, null);
                }
            });
        }
    }
}
