// Stand-in for Drive's DriveContents: a working copy of one file's contents. commit stores the
// contents and metadata in the local Drive folder.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DriveContents {
    final File work;
    private final File root;
    private final DriveId id;
    private final int mode;
    private final long openedVersion;

    /** id null: new, empty contents (newDriveContents); else a copy of the stored file's contents. */
    DriveContents(File root, DriveId id, int mode, long openedVersion) throws IOException {
        this.root = root;
        this.id = id;
        this.mode = mode;
        this.openedVersion = openedVersion;
        this.work = LocalDrive.newWorkFile(root);
        File stored = id == null ? null : LocalDrive.contentFile(root, id.getResourceId());
        if (stored != null && stored.isFile()) LocalDrive.copy(stored, work);
    }

    public void discard(GoogleApiClient client) {
        close();
    }

    public ParcelFileDescriptor getParcelFileDescriptor() throws FileNotFoundException {
        return ParcelFileDescriptor.open(work, mode == DriveFile.MODE_READ_ONLY
                ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Done with the working copy (after commit, create or discard). */
    void close() {
        work.delete();
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(work);
    }

    /**
     * With the keep-remote conflict strategy a file changed since it was opened is left as it is and
     * the completion event says conflict; otherwise the contents and changes are stored.
     */
    public PendingResult<Status> commit(final GoogleApiClient client, final MetadataChangeSet changes, ExecutionOptions options) {
        int eventStatus;
        synchronized (LocalDrive.LOCK) {
            Metadata now = LocalDrive.read(root, id.getResourceId());
            if (now == null) {
                close();
                return new PendingResult<>(new Status(LocalDrive.STATUS_RESOURCE_NOT_AVAILABLE));
            }
            boolean conflict = options != null && options.conflictStrategy == ExecutionOptions.CONFLICT_STRATEGY_KEEP_REMOTE && now.getModifiedDate().getTime() != openedVersion;
            eventStatus = conflict ? CompletionEvent.STATUS_CONFLICT : CompletionEvent.STATUS_SUCCESS;
            try {
                if (!conflict) LocalDrive.write(root, id.getResourceId(), changes, work);
            } catch (IOException ex) {
                return new PendingResult<>(new Status(8)); // INTERNAL_ERROR
            } finally {
                close();
            }
        }
        return new PendingResult<>(new Status(0), notifier(client, options, id, changes, eventStatus));
    }

    /** The completion event for a commit/create asked to notify, handed to the app's event service. */
    static Runnable notifier(final GoogleApiClient client, ExecutionOptions options, final DriveId id, final MetadataChangeSet changes, final int status) {
        if (options == null || !options.notifyOnCompletion) return null;
        return new Runnable() {
            @Override
            public void run() {
                DriveEventService.deliver(client.getContext(), new CompletionEvent(id, changes, status));
            }
        };
    }
}
