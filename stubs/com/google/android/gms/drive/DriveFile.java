// Stand-in for Drive's DriveFile.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveFile {
    public static final int MODE_READ_ONLY = 0x10000000;
    public static final int MODE_WRITE_ONLY = 0x20000000;
    public static final int MODE_READ_WRITE = MODE_READ_ONLY | MODE_WRITE_ONLY;

    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    /**
     * progressListener is never called here; Play services' Drive reports download progress to it.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object progressListener) {
        File root = LocalDrive.root(client.getContext());
        synchronized (LocalDrive.LOCK) {
            Metadata meta = LocalDrive.read(root, id.getResourceId());
            if (meta == null) {
                return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(LocalDrive.STATUS_RESOURCE_NOT_AVAILABLE), null));
            }
            try {
                return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(0), new DriveContents(root, id, mode, meta.getModifiedDate().getTime())));
            } catch (IOException ex) {
                return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(8), null)); // INTERNAL_ERROR
            }
        }
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        synchronized (LocalDrive.LOCK) {
            boolean had = LocalDrive.delete(LocalDrive.root(client.getContext()), id.getResourceId());
            return new PendingResult<>(new Status(had ? 0 : LocalDrive.STATUS_RESOURCE_NOT_AVAILABLE));
        }
    }

    public DriveId getDriveId() {
        return id;
    }
}
