// Stand-in for Drive's DriveFolder (the app folder): queryChildren and createFile.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;

public class DriveFolder {
    private final File root;

    DriveFolder(File root) {
        this.root = root;
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        synchronized (LocalDrive.LOCK) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(0), query.apply(LocalDrive.list(root))));
        }
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents, ExecutionOptions options) {
        // The resource id exists here at once, while with the library a new file's resource id can
        // stay null until the file reaches the server.
        DriveId id = new DriveId(LocalDrive.newId());
        synchronized (LocalDrive.LOCK) {
            try {
                LocalDrive.write(root, id.getResourceId(), changes, contents.work);
            } catch (IOException ex) {
                return new PendingResult<>(new DriveFileResult(new Status(8), null)); // INTERNAL_ERROR
            } finally {
                contents.close();
            }
        }
        return new PendingResult<>(new DriveFileResult(new Status(0), id.asDriveFile()), DriveContents.notifier(client, options, id, changes, CompletionEvent.STATUS_SUCCESS));
    }

    public static class DriveFileResult {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }
}
