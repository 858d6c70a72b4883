// Stand-in for Drive's MetadataChangeSet: a() = getDescription, b() = getMimeType, c() = getTitle;
// its Builder a_2: c(title), b(mimeType), a(description), a() = build.
package com.google.android.gms.drive;

public class k {
    private final String title;
    private final String mimeType;
    private final String description;

    k(String title, String mimeType, String description) {
        this.title = title;
        this.mimeType = mimeType;
        this.description = description;
    }

    public String a() {
        return description;
    }

    public String b() {
        return mimeType;
    }

    public String c() {
        return title;
    }

    public static class a_2 {
        private String title;
        private String mimeType;
        private String description;

        public a_2 c(String title) {
            this.title = title;
            return this;
        }

        public a_2 b(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public a_2 a(String description) {
            this.description = description;
            return this;
        }

        public k a() {
            return new k(title, mimeType, description);
        }
    }
}
