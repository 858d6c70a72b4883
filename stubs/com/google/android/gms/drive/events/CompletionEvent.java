// Stand-in for Drive's CompletionEvent.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

public class CompletionEvent {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_CONFLICT = 2;

    private final DriveId driveId;
    private final MetadataChangeSet changes;
    private final int status;
    private boolean dismissed;

    public CompletionEvent(DriveId driveId, MetadataChangeSet changes, int status) {
        this.driveId = driveId;
        this.changes = changes;
        this.status = status;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public MetadataChangeSet getModifiedMetadataChangeSet() {
        return changes;
    }

    public int getStatus() {
        return status;
    }

    /** Done with the event; dismissing twice is an error, as with the real event. */
    public synchronized void dismiss() {
        if (dismissed) throw new IllegalStateException("Event already dismissed");
        dismissed = true;
    }
}
