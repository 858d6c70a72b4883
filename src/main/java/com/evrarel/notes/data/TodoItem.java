/*
 * Converts a to-do entry to and from a JSON object tagged "_todo". The order string is stored as a
 * JSON number and the type under "_recover".
 */
package com.evrarel.notes.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.evrarel.notes.util.NoteExporter;

public class TodoItem implements NoteExporter.NameProvider {
    public String content;
    public String order;
    public int type;
    public String id;
    public String noteId;
    public String lock;

    @Override
    public String getKey() {
        return "_todo";
    }

    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("_tag", "_todo");
            body.put("_content", content);
            body.put("_recover", type);
            // order must parse as a long; null or non-numeric text throws NumberFormatException
            // out of this method.
            body.put("_todo_order", Long.parseLong(order));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    public NoteExporter.NameProvider fromJson(JSONObject body) {
        content = body.optString("_content");
        type = body.optInt("_recover");
        // A missing "_todo_order" becomes the string "0".
        order = String.valueOf(body.optLong("_todo_order"));
        return this;
    }
}
