// Stand-in for Drive's DriveFolder (the app folder): a(client, query) = queryChildren,
// a(client, changes, contents, options) = createFile; nested a_2 = DriveFileResult
// (b() status, a() the new DriveFile).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;

public class e {
    private final File root;

    e(File root) {
        this.root = root;
    }

    public PendingResult<b_2.b_3> a(com.google.android.gms.common.api.c client, Query query) {
        synchronized (LocalDrive.LOCK) {
            return new PendingResult<>(new b_2.b_3(new Status(0), query.apply(LocalDrive.list(root))));
        }
    }

    public PendingResult<a_2> a(com.google.android.gms.common.api.c client, k changes, c contents, h options) {
        DriveId id = new DriveId(LocalDrive.newId());
        synchronized (LocalDrive.LOCK) {
            try {
                LocalDrive.write(root, id.a(), changes, contents.work);
            } catch (IOException ex) {
                return new PendingResult<>(new a_2(new Status(8), null)); // INTERNAL_ERROR
            } finally {
                contents.close();
            }
        }
        return new PendingResult<>(new a_2(new Status(0), id.b()), c.notifier(client, options, id, changes, 0));
    }

    public static class a_2 {
        private final Status status;
        private final DriveFile file;

        a_2(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status b() {
            return status;
        }

        public DriveFile a() {
            return file;
        }
    }
}
