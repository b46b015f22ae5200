/* Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /**
     * Firestore's no-argument auto-ID document() is absent here.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path, id);
    }
}
