// Stand-in for Cloud Firestore, which can't be had here: one in-memory database per process.
// Collections hold documents, each a Map of the values Jackson makes of what the app writes;
// snapshot listeners hear of every committed write that changes their query's result.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public boolean hasIgnoreMarker(AnnotatedMember m) {
                    return m.hasAnnotation(Exclude.class) || super.hasIgnoreMarker(m);
                }
            });

    /** collection name -> document id -> fields. A committed write replaces a document's map. */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Query.Listener> listeners = new ArrayList<>();

    private FirebaseFirestore() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json")) {
            if (in != null) {
                Map<String, Map<String, Map<String, Object>>> seed = MAPPER.readValue(in,
                        MAPPER.getTypeFactory().constructMapType(Map.class, String.class, Map.class));
                for (Map.Entry<String, Map<String, Map<String, Object>>> c : seed.entrySet()) {
                    collections.put(c.getKey(), new LinkedHashMap<>(c.getValue()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable Firestore seed data", e);
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * The flag is ignored, where Firestore turns its debug logging on or off.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    /**
     * The whole path stays one flat collection name, without Firestore's check that it has an odd
     * number of segments.
     */
    public CollectionReference collection(String path) {
        collections.computeIfAbsent(path, k -> new LinkedHashMap<>());
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    synchronized Map<String, Map<String, Object>> documents(String collection) {
        return new LinkedHashMap<>(collections.get(collection));
    }

    synchronized Map<String, Object> document(String collection, String id) {
        return collections.get(collection).get(id);
    }

    /** Applies every write or, when one fails, none; then tells the listeners. */
    synchronized Task<Void> commit(List<WriteBatch.Write> writes) {
        Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
        for (WriteBatch.Write write : writes) {
            String key = write.ref.collection + "/" + write.ref.getId();
            Map<String, Object> current = changed.containsKey(key) ? changed.get(key)
                    : document(write.ref.collection, write.ref.getId());
            if (write.data != null) {
                changed.put(key, toStored(write.data));
            } else if (current == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + key));
            } else {
                Map<String, Object> updated = new LinkedHashMap<>(current);
                // The field name is stored as one literal key, so a dotted name does not reach
                // into a nested map as Firestore's update does.
                updated.put(write.field, write.value instanceof FieldValue
                        ? ((FieldValue) write.value).applyTo(updated.get(write.field))
                        : toStored(write.value));
                changed.put(key, updated);
            }
        }
        for (Map.Entry<String, Map<String, Object>> e : changed.entrySet()) {
            String[] path = e.getKey().split("/", 2);
            collections.get(path[0]).put(path[1], e.getValue());
        }
        for (Query.Listener listener : new ArrayList<>(listeners)) {
            listener.refresh();
        }
        return Tasks.forResult(null);
    }

    ListenerRegistration listen(Query.Listener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        listener.refresh();
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listeners.remove(listener);
            }
            listener.removed = true;
        };
    }

    void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A value as stored: plain objects become nested maps of their fields, dates their millis. */
    @SuppressWarnings("unchecked")
    static <T> T toStored(Object value) {
        // Firestore stores a Date as a Timestamp instead.
        return (T) MAPPER.convertValue(value, Object.class);
    }
}
