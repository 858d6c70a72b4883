/*
 * Voice attachment that moves between its fields and a JSON object tagged "_voice". toJson writes
 * the file name of path, the drive id, the date and the voice type. fromJson reads those four
 * back, so a parsed record's path holds only the bare file name.
 */
package com.evrarel.notes.data;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.evrarel.notes.util.NoteExporter;

/**
 * Voice attachment, exported under "_voice". noteId, time, status and id are not written.
 */
public class VoiceRecord implements NoteExporter.NameProvider {
    public String noteId;
    public long date;
    public String id;
    public String time;
    public int status;
    public String path;
    public boolean locked;
    public String driveId;
    public int voiceType;
    public String resourceId;

    /**
     * Only a lock value of 1 sets locked.
     */
    public VoiceRecord(String noteId, String path, String time, long date, int status, int lock) {
        this.noteId = noteId;
        this.path = path;
        this.time = time;
        this.date = date;
        this.status = status;
        this.locked = lock == 1;
    }

    /**
     * Leaves date, status and voiceType at 0 and time at null. Neither constructor sets
     * resourceId.
     */
    public VoiceRecord(String id, String noteId, String path, String driveId) {
        this.id = id;
        this.noteId = noteId;
        this.path = path;
        this.driveId = driveId;
    }

    public VoiceRecord() {
    }

    @Override
    public String getKey() {
        return "_voice";
    }

    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("_tag", "_voice");
            // A null path makes the File constructor throw NullPointerException, which is not a
            // JSONException and so leaves this method.
            body.put("_content", new File(path).getName());
            body.put("_drive_id", driveId);
            body.put("_date", date);
            body.put("_voiceType", voiceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    public NoteExporter.NameProvider fromJson(JSONObject body) {
        path = body.optString("_content");
        driveId = body.optString("_drive_id");
        // Missing keys read as 0 or an empty string.
        date = body.optLong("_date");
        voiceType = body.optInt("_voiceType");
        return this;
    }
}
