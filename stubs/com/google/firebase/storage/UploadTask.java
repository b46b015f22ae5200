/* Stand-in for Cloud Storage for Firebase's UploadTask (see FirebaseStorage). */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    /** On complete. */
    public UploadTask y(OnCompleteListener<TaskSnapshot> listener) {
        c(listener);
        return this;
    }

    /** On failure. */
    public UploadTask B(OnFailureListener listener) {
        f(listener);
        return this;
    }

    /** On success. */
    public UploadTask F(OnSuccessListener<? super TaskSnapshot> listener) {
        i(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageReference reference) {
            metadata = new StorageMetadata(reference);
        }

        /** The metadata. */
        public StorageMetadata a() {
            return metadata;
        }
    }
}
