package com.evrarel.notes.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TagItem {
    public int type;
    public int selected;
    public String name;
    public String id;
    public int status;
    public int position = -1;
    public int attached;
    public String content;
    public long date;
    public String remark;
    public String randomId;

    public TagItem() {
    }

    /**
     * The fourth argument is stored in selected, and status stays 0.
     */
    public TagItem(int type, String name, String id, int selected, int position) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.selected = selected;
        this.position = position;
    }

    /**
     * code must parse as an int or this throws NumberFormatException. A negative code gives
     * status 0, so "-1" gives 0 and "0" gives 1.
     */
    public TagItem(String code, String label, String content) {
        this.name = label;
        this.id = code;
        this.content = content;
        this.selected = 0;
        int id = Integer.parseInt(code);
        if (id < 0) {
            this.status = 0;
        } else {
            this.status = 1;
        }
    }

    public TagItem(String code, String label, String content, String randomId) {
        this.name = label;
        this.id = code;
        this.content = content;
        this.randomId = randomId;
        this.selected = 0;
        int id = Integer.parseInt(code);
        if (id < 0) {
            this.status = 0;
        } else {
            this.status = 1;
        }
    }

    /**
     * "_content" is read into name. Missing keys give 0 or an empty string.
     */
    public TagItem fromJson(JSONObject body) {
        date = body.optLong("_date");
        name = body.optString("_content");
        randomId = body.optString("_random_id");

        return this;
    }

    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("_date", date);
            body.put("_random_id", randomId);
            // A null name leaves "_content" out of the JSON.
            if (name != null) {
                body.put("_content", name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }
}
