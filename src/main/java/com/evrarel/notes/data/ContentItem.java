/*
 * Holds a note's plain text as a NameProvider that is exported under the key "_content".
 */
package com.evrarel.notes.data;

import com.evrarel.notes.util.NoteExporter;

public class ContentItem implements NoteExporter.NameProvider {
    public String text;

    public ContentItem(String text) {
        this.text = text;
    }

    @Override
    public String getKey() {
        return "_content";
    }
}
