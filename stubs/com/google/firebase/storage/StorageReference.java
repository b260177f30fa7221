/*
 * Stand-in for Cloud Storage for Firebase's StorageReference (see FirebaseStorage): a path in the
 * local store. putFile copies the file (the app uploads file: Uris) there at once and returns an
 * UploadTask that is already complete (its listeners run on the main looper).
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(segment);
            }
        }
        return sb.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, normalize(path + "/" + pathString));
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        File target = new File(storage.getStoreDir(), path);
        try {
            target.getParentFile().mkdirs();
            Files.copy(Paths.get(uri.getPath()), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(new UploadTask.TaskSnapshot(Uri.fromFile(target)));
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }
}
