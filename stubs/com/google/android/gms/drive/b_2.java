// Stand-in for Drive's DriveApi (the instance is a_2.h): b(client) = getAppFolder,
// a(client) = newDriveContents, c(client) = requestSync (nothing to sync: the folder is local).
// Nested results: a_2 = DriveContentsResult (b() status, c() contents),
// b_3 = MetadataBufferResult (b() status, c() the metadata).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class b_2 {
    public e b(com.google.android.gms.common.api.c client) {
        return new e(LocalDrive.root(client.getContext()));
    }

    public PendingResult<a_2> a(com.google.android.gms.common.api.c client) {
        File root = LocalDrive.root(client.getContext());
        try {
            return new PendingResult<>(new a_2(new Status(0), new c(root, null, 0x20000000, 0))); // MODE_WRITE_ONLY
        } catch (IOException ex) {
            return new PendingResult<>(new a_2(new Status(8), null)); // INTERNAL_ERROR
        }
    }

    public PendingResult<Status> c(com.google.android.gms.common.api.c client) {
        return new PendingResult<>(new Status(0));
    }

    public static class a_2 {
        private final Status status;
        private final c contents;

        a_2(Status status, c contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status b() {
            return status;
        }

        public c c() {
            return contents;
        }
    }

    public static class b_3 {
        private final Status status;
        private final List<i> metadata;

        b_3(Status status, List<i> metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status b() {
            return status;
        }

        public Iterable<i> c() {
            return metadata;
        }
    }
}
