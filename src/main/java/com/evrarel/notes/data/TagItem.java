package com.evrarel.notes.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TagItem {
    public int noteId;
    public int kind;
    public String label;
    public String code;
    public int enabled;
    public int level = -1;
    public String content;
    public long timestamp;
    public String remark;
    public String randomId;

    public TagItem() {
    }

    /**
     * The fourth argument is stored in kind, and enabled stays 0.
     */
    public TagItem(int noteId, String label, String code, int enabled, int level) {
        this.noteId = noteId;
        this.label = label;
        this.code = code;
        this.kind = enabled;
        this.level = level;
    }

    /**
     * code must parse as an int or this throws NumberFormatException. A negative code gives
     * enabled 0, so "-1" gives 0 and "0" gives 1.
     */
    public TagItem(String code, String label, String content) {
        this.label = label;
        this.code = code;
        this.content = content;
        this.kind = 0;
        int id = Integer.parseInt(code);
        if (id < 0) {
            this.enabled = 0;
        } else {
            this.enabled = 1;
        }
    }

    public TagItem(String code, String label, String content, String randomId) {
        this.label = label;
        this.code = code;
        this.content = content;
        this.randomId = randomId;
        this.kind = 0;
        int id = Integer.parseInt(code);
        if (id < 0) {
            this.enabled = 0;
        } else {
            this.enabled = 1;
        }
    }

    /**
     * "_content" is read into label. Missing keys give 0 or an empty string.
     */
    public TagItem fromJson(JSONObject body) {
        timestamp = body.optLong("_date");
        label = body.optString("_content");
        randomId = body.optString("_random_id");

        return this;
    }

    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("_date", timestamp);
            body.put("_random_id", randomId);
            // A null label leaves "_content" out of the JSON.
            if (label != null) {
                body.put("_content", label);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }
}
