package com.evrarel.notes.data;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.evrarel.notes.util.NoteExporter;

/**
 * Voice attachment, exported under "_voice". title, tag, duration and randomId are not written.
 */
public class VoiceRecord implements NoteExporter.NameProvider {
    public String title;
    public long date;
    public String randomId;
    public String tag;
    public int duration;
    public String path;
    public boolean recovered;
    public String driveId;
    public int voiceType;
    public String extra;

    /**
     * Only a recover value of 1 sets recovered.
     */
    public VoiceRecord(String title, String path, String tag, long date, int duration, int recover) {
        this.title = title;
        this.path = path;
        this.tag = tag;
        this.date = date;
        this.duration = duration;
        this.recovered = recover == 1;
    }

    public VoiceRecord(String randomId, String title, String path, String driveId) {
        this.randomId = randomId;
        this.title = title;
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
            // Only the file name is exported. A null path throws NullPointerException, which
            // escapes this catch.
            body.put("_content", new File(path).getName());
            body.put("_drive_id", driveId);
            body.put("_date", date);
            body.put("_voiceType", voiceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    public NoteExporter.NameProvider readJson(JSONObject body) {
        // path receives only the bare file name written by toJson.
        path = body.optString("_content");
        driveId = body.optString("_drive_id");
        date = body.optLong("_date");
        voiceType = body.optInt("_voiceType");
        return this;
    }
}
