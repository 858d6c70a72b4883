/*
 * Plain mutable record for one note item: stored data such as id, type, content, paths, colour,
 * size and duration, plus UI state such as checked, selected, editing and text selection. copyItem
 * and cloneItem build a fresh row field by field and differ only in whether the id carries over.
 */
package com.evrarel.notes.data;

import android.graphics.Point;

public class NoteRow {
    public long id;
    public int type;
    public String content;
    public String sharePath;
    /**
     * Starts at -1 for a row built with new, and both copy methods carry the source's value over.
     */
    public int position = -1;
    public int color;
    public String path;
    public boolean checked;
    public boolean selected;
    public boolean editing;
    public int selectionEdge;
    /**
     * Every row allocates its own Point, so set(0, 0) in the copy methods never changes the source
     * row's selection.
     */
    public Point selection = new Point();
    public int width;
    public int height;
    public String duration;

    /**
     * Copies keep the id but reset editing and selection. selectionEdge is not copied and stays
     * 0. A null content throws.
     */
    public static NoteRow copyItem(NoteRow otherItem) {
        NoteRow item = new NoteRow();
        item.id = otherItem.id;
        item.type = otherItem.type;
        item.content = otherItem.content.toString();
        item.sharePath = otherItem.sharePath;
        item.position = otherItem.position;
        item.color = otherItem.color;
        item.path = otherItem.path;
        item.width = otherItem.width;
        item.height = otherItem.height;
        item.duration = otherItem.duration;
        item.checked = otherItem.checked;
        item.selected = otherItem.selected;
        item.editing = false;
        item.selection.set(0, 0);
        return item;
    }

    /**
     * Same as copyItem except id is 0, so the copy counts as a new item.
     */
    public static NoteRow cloneItem(NoteRow otherItem) {
        NoteRow item = new NoteRow();
        item.id = 0L;
        item.type = otherItem.type;
        item.content = otherItem.content.toString();
        item.sharePath = otherItem.sharePath;
        item.position = otherItem.position;
        item.color = otherItem.color;
        item.path = otherItem.path;
        item.width = otherItem.width;
        item.height = otherItem.height;
        item.duration = otherItem.duration;
        item.checked = otherItem.checked;
        item.selected = otherItem.selected;
        item.editing = false;
        item.selection.set(0, 0);
        return item;
    }
}
