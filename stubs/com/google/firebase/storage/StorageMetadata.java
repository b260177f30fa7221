/*
 * Stand-in for Cloud Storage for Firebase's StorageMetadata: the content type and cache control
 * the app gives with an upload. The local store serves files as they are, so it keeps neither.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    private StorageMetadata() {
    }

    public static class Builder {

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setCacheControl(String cacheControl) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
