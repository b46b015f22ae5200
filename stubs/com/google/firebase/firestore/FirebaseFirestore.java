/*
 * Stand-in for Cloud Firestore: one in-memory database per process, acting as its own server, so
 * writes apply at once and need no network. Snapshot listeners get every matching document as
 * ADDED first, then ADDED, MODIFIED or REMOVED for each write that changes what they match.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Listening> listenings = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** The collection at the path. */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** The documents of a collection by id, in id order. */
    Map<String, Map<String, Object>> documents(String path) {
        return collections.computeIfAbsent(path, p -> new TreeMap<>());
    }

    /** Stores data (null deletes) and tells every live listener what changed for it. */
    Task<Void> write(String path, String id, Map<String, Object> data) {
        if (data == null) documents(path).remove(id);
        else documents(path).put(id, new HashMap<>(data));
        for (Listening listening : new ArrayList<>(listenings)) listening.update();
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Listening listening = new Listening(query, listener);
        listenings.add(listening);
        listening.update();
        return () -> listenings.remove(listening);
    }

    private class Listening {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, QueryDocumentSnapshot> matched;

        Listening(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            List<QueryDocumentSnapshot> documents = query.run();
            Map<String, QueryDocumentSnapshot> now = new LinkedHashMap<>();
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : documents) {
                now.put(document.getId(), document);
                QueryDocumentSnapshot before = matched == null ? null : matched.get(document.getId());
                if (before == null) changes.add(new DocumentChange(document, DocumentChange.Type.ADDED));
                else if (!before.getData().equals(document.getData()))
                    changes.add(new DocumentChange(document, DocumentChange.Type.MODIFIED));
            }
            if (matched != null) {
                for (QueryDocumentSnapshot before : matched.values())
                    if (!now.containsKey(before.getId()))
                        changes.add(new DocumentChange(before, DocumentChange.Type.REMOVED));
                // only the first snapshot is delivered without a change
                if (changes.isEmpty()) return;
            }
            matched = now;
            QuerySnapshot snapshot = new QuerySnapshot(documents, changes);
            Task.post(() -> {
                // The error is always null in this stub, whereas Firestore can pass a
                // FirebaseFirestoreException, for example when permission is denied.
                if (listenings.contains(this)) listener.onEvent(snapshot, null);
            });
        }
    }
}
