// Stand-in for Drive's Metadata of one file.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {
    private final DriveId id;
    private final String title;
    private final String mimeType;
    private final String description;
    private final long modified;

    Metadata(DriveId id, String title, String mimeType, String description, long modified) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.description = description;
        this.modified = modified;
    }

    public String getDescription() {
        return description;
    }

    public DriveId getDriveId() {
        return id;
    }

    public Date getModifiedDate() {
        return new Date(modified);
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }
}
