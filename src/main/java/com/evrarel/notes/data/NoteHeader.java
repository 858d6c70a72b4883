/*
 * Maps a note's dates, random id, lock state, recover value and upload date to and from a JSON
 * object, using the same six keys in both directions.
 */
package com.evrarel.notes.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.evrarel.notes.util.NoteExporter;

/**
 * Note-level metadata. noteId, driveId and fileName are never written to JSON.
 */
public class NoteHeader implements NoteExporter.NameProvider {
    public String noteId;
    public long modifiedDate;
    public String driveId;
    public String fileName;
    public long createDate;
    public int recover;
    public String randomId;
    public int lockNotes;
    public long uploadDate;

    @Override
    public String getKey() {
        return "could_note_key";
    }

    public JSONObject toJson() {
        JSONObject header = new JSONObject();
        try {
            header.put("_date", modifiedDate);
            header.put("_create_date", createDate);
            // org.json's put removes the key when the value is null, so a null randomId comes back
            // from fromJson as an empty string.
            header.put("_random_id", randomId);
            header.put("key_lock_notes", lockNotes);
            header.put("_recover", recover);
            header.put("_upload_date", uploadDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return header;
    }

    public NoteHeader fromJson(JSONObject body) {
        // Missing keys read as 0, so a header parsed from an empty object has every date and flag
        // set to 0.
        modifiedDate = body.optLong("_date");
        createDate = body.optLong("_create_date");
        randomId = body.optString("_random_id");
        lockNotes = body.optInt("key_lock_notes");
        recover = body.optInt("_recover");
        uploadDate = body.optLong("_upload_date");

        return this;
    }
}
