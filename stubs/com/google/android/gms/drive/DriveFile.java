// Stand-in for Drive's DriveFile: a(client, mode, listener) = open (MODE_READ_ONLY 0x10000000,
// MODE_READ_WRITE 0x30000000), a(client) = delete, a() = getDriveId.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveFile {
    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    public PendingResult<b_2.a_2> a(com.google.android.gms.common.api.c client, int mode, Object progressListener) {
        File root = LocalDrive.root(client.getContext());
        synchronized (LocalDrive.LOCK) {
            i meta = LocalDrive.read(root, id.a());
            if (meta == null) {
                return new PendingResult<>(new b_2.a_2(new Status(LocalDrive.STATUS_RESOURCE_NOT_AVAILABLE), null));
            }
            try {
                return new PendingResult<>(new b_2.a_2(new Status(0), new c(root, id, mode, meta.c().getTime())));
            } catch (IOException ex) {
                return new PendingResult<>(new b_2.a_2(new Status(8), null)); // INTERNAL_ERROR
            }
        }
    }

    public PendingResult<Status> a(com.google.android.gms.common.api.c client) {
        synchronized (LocalDrive.LOCK) {
            boolean had = LocalDrive.delete(LocalDrive.root(client.getContext()), id.a());
            return new PendingResult<>(new Status(had ? 0 : LocalDrive.STATUS_RESOURCE_NOT_AVAILABLE));
        }
    }

    public DriveId a() {
        return id;
    }
}
