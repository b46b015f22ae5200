/*
 * withId stores the id and returns the same object cast to the caller's type, so a mapped object
 * can take its id in one chained call. Assigning the result to the wrong subclass throws at that
 * point.
 */
package com.renmelia.bola.models;

/**
 * Base of the Firestore documents that the lists keep: DocumentID is the document's id, set by
 * withId, which the live listeners match changes against.
 */
public class DocumentId {
    public String DocumentID;

    @SuppressWarnings("unchecked")
    public <T extends DocumentId> T withId(String id) {
        DocumentID = id;
        return (T) this;
    }
}
