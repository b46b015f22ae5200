/* Stand-in for Cloud Firestore's SetOptions (see FirebaseFirestore). */
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
