/*
 * Handles the outcome of Drive uploads. A success writes the Drive ids back into local database
 * rows. A conflict leaves an empty marker file for the note and starts a sync. Other statuses are
 * only logged. updateLocalRecord picks the table by MIME type: JPEG goes to Image, AMR to Voice,
 * and anything else is handled as a note JSON whose upload date travels in the file description.
 */
package com.evrarel.notes.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;

import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

import java.io.File;

/**
 * Handles Drive CompletionEvent callbacks. event.dismiss() is called on every path, after any logging
 * and local updates.
 */
public class CloudCompletionEventService extends DriveEventService {
    @Override
    public void onCompletion(CompletionEvent event) {
        super.onCompletion(event);
        MetadataChangeSet file = event.getModifiedMetadataChangeSet();
        if (event.getStatus() == CompletionEvent.STATUS_SUCCESS) {
            RestoreService.writeLog("云端上传成功:", file.getTitle(), "  resourceId=", event.getDriveId().getResourceId(),
                    "  ",event.getDriveId().encodeToString());
            updateLocalRecord(event);
        } else if (event.getStatus() == CompletionEvent.STATUS_CONFLICT) {
            RestoreService.writeLog("云端上传冲突:", file.getTitle());
            // Exceptions from creating the marker are ignored, so the sync call below still runs.
            try {
                final String title = file.getTitle();
                if (title != null && title.endsWith(".json")) {
                    // The marker is the title with its .json text removed, e.g. abc123.json
                    // becomes abc123, and it is placed in the app-private conflict_notes
                    // directory.
                    File marker = new File(getDir("conflict_notes", Context.MODE_PRIVATE), title.replaceAll(".json", ""));
                    marker.createNewFile();
                }
            } catch (Exception e) {

            }
            RestoreService.startSyncWithTag(this, 1);
        } else {
            RestoreService.writeLog("云端上传完成:", file.getTitle(),"  status",event.getStatus());
        }
        event.dismiss();
    }

    private void updateLocalRecord(CompletionEvent event) {
        event.getDriveId().encodeToString();
        MetadataChangeSet file = event.getModifiedMetadataChangeSet();
        String fileName = file.getTitle();

        String table = null;
        String whereColumn = null;
        if(TextUtils.equals(file.getMimeType(), "image/jpeg")) {
            table = "Image";
            whereColumn = "_imageData";
        } else if(TextUtils.equals(file.getMimeType(), "audio/amr")) {
            table = "Voice";
            whereColumn = "_voicePath";
        }
        ContentValues value = new ContentValues();
        value.put("_drive_id", event.getDriveId().encodeToString());
        if(!TextUtils.isEmpty(table)){
            value.put("_resource_id", event.getDriveId().getResourceId());
            // The pattern %fileName matches rows whose stored value ends with the uploaded title,
            // e.g. title a1.jpg matches a value such as /storage/notes/a1.jpg.
            DatabaseHelper.getDatabase().update(table, value,
                    whereColumn + " like ?", new String[]{"%" + fileName});
            if(NoteRepository.isAllUploaded(null)) {
                RestoreService.startSyncWithTag(getBaseContext(), 1);
            }
        } else {
            if(!fileName.endsWith(".json")) {
                return;
            }
            String randomId = fileName.replaceAll(".json", "");
            // A title of _tag.json is skipped before any note lookup.
            if("_tag".equals(randomId)) {
                return;
            }
            long id = NoteRepository.getIdByRandomId(randomId);
            if(id <= 0) {
                return;
            }
            try {
                // The description carries the upload date as a decimal number. Without it the
                // method returns before the refresh broadcast.
                if(file.getDescription() == null){
                    return;
                }
                // A non-numeric description throws NumberFormatException, which is swallowed. The
                // Note row then stays unchanged, but the broadcast below is still sent.
                final long uploadDate = Long.parseLong(file.getDescription());
                value.put("_upload_date", uploadDate);
                DatabaseHelper.getDatabase().update("Note", value, "_id = ?", new String[]{String.valueOf(id)});
                // The stored preference for this title is cleared to 0 only when it equals the
                // date just uploaded; any other value is kept.
                if(uploadDate == RestoreService.getPrefLong(this, fileName)) {
                    RestoreService.putPrefLong(this, fileName, 0L);
                }
            } catch (Exception e) {

            }
            sendBroadcast(new Intent("com.evrarel.notes.activity.all.refresh"));

        }
    }

}
