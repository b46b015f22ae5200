/* Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore). */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    static final SnapshotMetadata METADATA = new SnapshotMetadata();
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    public Boolean getBoolean(String field) {
        return data == null ? null : (Boolean) data.get(field);
    }

    /** A new object whose fields of the same names take the document's values; null when missing. */
    public <T> T toObject(Class<T> type) {
        if (data == null) return null;
        try {
            // This stub sets every non-static field of a matching name directly, private ones
            // included, and calls no setters, whereas Firestore maps values through public fields
            // and setters.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Field field = field(type, entry.getKey());
                if (field == null) continue;
                Object value = entry.getValue();
                if (value instanceof Number && (field.getType() == long.class || field.getType() == Long.class))
                    value = ((Number) value).longValue();
                field.setAccessible(true);
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map the document to " + type.getName(), e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields())
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public SnapshotMetadata getMetadata() {
        return METADATA;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
