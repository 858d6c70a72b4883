// Stand-in for Drive's MetadataChangeSet and its Builder.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    private final String title;
    private final String mimeType;
    private final String description;

    MetadataChangeSet(String title, String mimeType, String description) {
        this.title = title;
        this.mimeType = mimeType;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private String description;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType, description);
        }
    }
}
