// Stand-in for Drive's DriveApi (the instance is Drive.DriveApi). requestSync has nothing to sync:
// the folder is local.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DriveApi {
    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(LocalDrive.root(client.getContext()));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        File root = LocalDrive.root(client.getContext());
        try {
            return new PendingResult<>(new DriveContentsResult(new Status(0), new DriveContents(root, null, DriveFile.MODE_WRITE_ONLY, 0)));
        } catch (IOException ex) {
            return new PendingResult<>(new DriveContentsResult(new Status(8), null)); // INTERNAL_ERROR
        }
    }

    public PendingResult<Status> requestSync(GoogleApiClient client) {
        // Answers success at once, where the library can refuse, as when sync requests come too
        // often.
        return new PendingResult<>(new Status(0));
    }

    public static class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult {
        private final Status status;
        private final List<Metadata> metadata;

        MetadataBufferResult(Status status, List<Metadata> metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * This is a plain list, while the library hands back a MetadataBuffer that must be
         * released after use.
         */
        public Iterable<Metadata> getMetadataBuffer() {
            return metadata;
        }
    }
}
