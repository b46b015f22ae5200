/* Stand-in for Cloud Storage for Firebase's StorageReference (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String child) {
        return new StorageReference(new File(file, child));
    }

    /** Uploads a local file. */
    public UploadTask putFile(Uri uri) {
        try {
            // This stub reads the Uri's path as a local file, so a content Uri fails, whereas
            // Firebase reads the Uri through the ContentResolver.
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException | RuntimeException e) {
            UploadTask task = new UploadTask();
            task.setException(new Exception("Could not read " + uri, e));
            return task;
        }
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            task.setResult(new UploadTask.TaskSnapshot(this));
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        Task<Uri> task = new Task<>();
        if (file.isFile()) task.setResult(Uri.fromFile(file));
        else task.setException(new Exception("Object does not exist at location."));
        return task;
    }
}
