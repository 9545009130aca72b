// Stand-in for Cloud Firestore's WriteBatch: all its writes apply on commit, or none does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data) {
        writes.add(new Write(ref, data, null, null));
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value) {
        writes.add(new Write(ref, null, field, value));
        return this;
    }

    public Task<Void> commit() {
        return db.commit(writes);
    }

    /** A whole document to set (data), or one field to update. */
    static class Write {
        final DocumentReference ref;
        final Map<String, Object> data;
        final String field;
        final Object value;

        Write(DocumentReference ref, Map<String, Object> data, String field, Object value) {
            this.ref = ref;
            this.data = data;
            this.field = field;
            this.value = value;
        }
    }
}
