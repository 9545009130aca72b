// Stand-in for Cloud Firestore's FieldValue: a change that a write makes to a stored value.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public abstract class FieldValue {

    abstract Object applyTo(Object stored);

    /** Adds to the stored array each element it lacks. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() {
            @Override
            Object applyTo(Object stored) {
                List<Object> array = stored instanceof List ? new ArrayList<>((List<?>) stored) : new ArrayList<>();
                for (Object element : elements) {
                    Object value = FirebaseFirestore.toStored(element);
                    if (!array.contains(value)) {
                        array.add(value);
                    }
                }
                return array;
            }
        };
    }
}
