/* Stand-in for Cloud Firestore's SnapshotMetadata: writes apply at once, so none is pending. */
package com.google.firebase.firestore;

public class SnapshotMetadata {
    /** Has pending writes. */
    public boolean a() {
        return false;
    }
}
