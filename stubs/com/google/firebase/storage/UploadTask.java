/* Stand-in for Cloud Storage for Firebase's UploadTask (see FirebaseStorage). */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageReference reference) {
            // Unlike Firebase's, this metadata holds only the reference.
            metadata = new StorageMetadata(reference);
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
