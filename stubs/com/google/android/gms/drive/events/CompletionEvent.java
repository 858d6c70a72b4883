// Stand-in for Drive's CompletionEvent: b() = getDriveId, c() = getModifiedMetadataChangeSet,
// d() = getStatus (0 success, 2 conflict), e() = dismiss.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.k;

public class CompletionEvent {
    private final DriveId driveId;
    private final k changes;
    private final int status;
    private boolean dismissed;

    public CompletionEvent(DriveId driveId, k changes, int status) {
        this.driveId = driveId;
        this.changes = changes;
        this.status = status;
    }

    public DriveId b() {
        return driveId;
    }

    public k c() {
        return changes;
    }

    public int d() {
        return status;
    }

    /** Done with the event; dismissing twice is an error, as with the real event. */
    public synchronized void e() {
        if (dismissed) throw new IllegalStateException("Event already dismissed");
        dismissed = true;
    }
}
