/* Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    /** A sub-collection of this document. */
    public CollectionReference collection(String collection) {
        return new CollectionReference(firestore, path + "/" + id + "/" + collection);
    }

    public Task<Void> set(Map<String, Object> data) {
        return firestore.write(path, id, data);
    }

    /** Set with options; SetOptions.merge() merges into what is stored. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Object> stored = firestore.documents(path).get(id);
        Map<String, Object> merged = new HashMap<>();
        // Merge is shallow in this stub: a nested map in data replaces the stored map whole,
        // whereas Firestore merges nested fields one by one.
        if (options.merge && stored != null) merged.putAll(stored);
        merged.putAll(data);
        return firestore.write(path, id, merged);
    }

    public Task<DocumentSnapshot> get() {
        Task<DocumentSnapshot> task = new Task<>();
        Task.post(() -> task.setResult(new DocumentSnapshot(id, firestore.documents(path).get(id))));
        return task;
    }

    /** Delete: no caller in the app; it stands for another client removing the document. */
    public Task<Void> delete() {
        return firestore.write(path, id, null);
    }
}
