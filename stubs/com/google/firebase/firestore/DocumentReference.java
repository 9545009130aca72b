// Stand-in for Cloud Firestore's DocumentReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, db.document(collection, id)));
    }

    /**
     * Only a Map is taken, where Firestore's set also accepts a plain object to convert.
     */
    public Task<Void> set(Map<String, Object> data) {
        return db.batch().set(this, data).commit();
    }

    /** Fails, writing nothing, when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        return db.batch().update(this, field, value).commit();
    }
}
