/*
 * Stand-in for Cloud Storage for Firebase's StorageReference (see FirebaseStorage): a path in the
 * local store. putFile copies the file there at once and returns an UploadTask that is already
 * complete (its listeners run on the main looper).
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
            if (path.isEmpty()) {
                throw new IOException("cannot upload to the root of the store");
            }
            target.getParentFile().mkdirs();
            Context context = FirebaseApp.getInstance().getApplicationContext();
            InputStream in = "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            task.succeed(new UploadTask.TaskSnapshot(metadata, Uri.fromFile(target)));
        } catch (IOException | SecurityException e) {
            target.delete();
            task.fail(e instanceof IOException ? (IOException) e : new IOException(e));
        }
        return task;
    }

    @Override
    public String toString() {
        return "gs://standin/" + path;
    }
}
