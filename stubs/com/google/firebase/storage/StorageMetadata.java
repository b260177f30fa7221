/*
 * Stand-in for Cloud Storage for Firebase's StorageMetadata: the content type and cache control
 * given with an upload (kept with the upload's snapshot; the local store serves files as they are).
 */
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;
    private final String cacheControl;

    private StorageMetadata(String contentType, String cacheControl) {
        this.contentType = contentType;
        this.cacheControl = cacheControl;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public static class Builder {
        private String contentType;
        private String cacheControl;

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, cacheControl);
        }
    }
}
