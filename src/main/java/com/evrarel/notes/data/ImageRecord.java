/*
 * Image attachment row that converts to and from a JSON object tagged "_image". toJson exports
 * only the file's bare name, so a record read back through fromJson holds that name in path rather
 * than the full location. noteId, title, imageName, resourceId, position and flag are never
 * written.
 */
package com.evrarel.notes.data;

import java.io.File;

import org.json.JSONObject;

import com.evrarel.notes.util.NoteExporter;

public class ImageRecord implements NoteExporter.NameProvider {
    public String id;
    public String noteId;
    public String path;
    public String imageName;
    public String title;
    public String driveId;
    public String resourceId;
    public int position;
    public long date;
    public int flag;
    public int width;
    public int height;

    /**
     * Used with ids from storage; date, width and height stay 0 until they are set.
     */
    public ImageRecord(String id, String noteId, String path, String driveId) {
        this.id = id;
        this.noteId = noteId;
        this.path = path;
        this.driveId = driveId;
    }

    public ImageRecord(String id, String noteId, String title, String path, int position, long date, int flag) {
        this.id = id;
        this.noteId = noteId;
        this.path = path;
        this.title = title;
        this.position = position;
        this.date = date;
        this.flag = flag;
    }

    public ImageRecord() {
    }

    @Override
    public String getKey() {
        return "_image";
    }

    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("_tag", "_image");
            body.put("_drive_id", driveId);
            // A date of 0 or less writes the id string instead, so "_date" may be a
            // number or a string. fromJson's optLong yields 0 for a non-numeric string.
            body.put("_date", date > 0 ? date : id);
            body.put("_width", width);
            body.put("_height", height);
            // A null path makes File throw NullPointerException. The catch then returns the object
            // with only the keys already put.
            body.put("_content", new File(path).getName());
            body.put("_drive_id", driveId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return body;
    }

    public NoteExporter.NameProvider fromJson(JSONObject body) {
        path = body.optString("_content");
        driveId = body.optString("_drive_id");
        // optLong and optInt return 0 for missing keys and optString returns an empty string, so a
        // sparse object leaves zeros and empty strings rather than nulls.
        date = body.optLong("_date");
        width = body.optInt("_width");
        height = body.optInt("_height");
        driveId = body.optString("_drive_id");
        return this;
    }
}
