/* Stand-in for Cloud Firestore's DocumentChange (see FirebaseFirestore). */
package com.google.firebase.firestore;

/**
 * Lacks Firestore's getOldIndex and getNewIndex.
 */
public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final QueryDocumentSnapshot document;
    private final Type type;

    DocumentChange(QueryDocumentSnapshot document, Type type) {
        this.document = document;
        this.type = type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public Type getType() {
        return type;
    }
}
