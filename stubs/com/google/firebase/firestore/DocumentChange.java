// Stand-in for Cloud Firestore's DocumentChange: how one document moved between two results.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;
    private final int oldIndex;
    private final int newIndex;

    DocumentChange(Type type, QueryDocumentSnapshot document, int oldIndex, int newIndex) {
        this.type = type;
        this.document = document;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public int getOldIndex() {
        return oldIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }

    /**
     * Old and new indices are positions in the whole before and after lists, not shifted for
     * earlier changes in the list as Firestore's indices are.
     */
    static List<DocumentChange> between(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) {
            if (indexOf(after, before.get(i).getId()) < 0) {
                changes.add(new DocumentChange(Type.REMOVED, before.get(i), i, -1));
            }
        }
        for (int i = 0; i < after.size(); i++) {
            int old = indexOf(before, after.get(i).getId());
            if (old < 0) {
                changes.add(new DocumentChange(Type.ADDED, after.get(i), -1, i));
            } else if (!before.get(old).getData().equals(after.get(i).getData())) {
                changes.add(new DocumentChange(Type.MODIFIED, after.get(i), old, i));
            }
        }
        return changes;
    }

    private static int indexOf(List<QueryDocumentSnapshot> documents, String id) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
