// Stand-in for Drive's Metadata: a() = getDescription, b() = getDriveId, c() = getModifiedDate,
// d() = getTitle, getMimeType().
package com.google.android.gms.drive;

import java.util.Date;

public class i {
    private final DriveId id;
    private final String title;
    private final String mimeType;
    private final String description;
    private final long modified;

    i(DriveId id, String title, String mimeType, String description, long modified) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.description = description;
        this.modified = modified;
    }

    public String a() {
        return description;
    }

    public DriveId b() {
        return id;
    }

    public Date c() {
        return new Date(modified);
    }

    public String d() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }
}
