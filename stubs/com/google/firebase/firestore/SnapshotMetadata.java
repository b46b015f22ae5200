/* Stand-in for Cloud Firestore's SnapshotMetadata: writes apply at once, so none is pending. */
package com.google.firebase.firestore;

public class SnapshotMetadata {
    public boolean hasPendingWrites() {
        return false;
    }
}
