package com.evrarel.notes.data;

import android.graphics.Point;

public class NoteItem2 {
    public long id;
    public int type;
    public String text;
    public String name;
    public int position = -1;
    public int color;
    public String path;
    public boolean checked;
    public boolean selected;
    public boolean editing;
    public int level;
    public Point location = new Point();

    /**
     * Copies keep the id but reset editing and location. level is not copied and stays 0. A null
     * text throws.
     */
    public static NoteItem2 copyOf(NoteItem2 otherItem) {
        NoteItem2 item = new NoteItem2();
        item.id = otherItem.id;
        item.type = otherItem.type;
        item.text = otherItem.text.toString();
        item.name = otherItem.name;
        item.position = otherItem.position;
        item.color = otherItem.color;
        item.path = otherItem.path;
        item.checked = otherItem.checked;
        item.selected = otherItem.selected;
        item.editing = false;
        item.location.set(0, 0);
        return item;
    }

    /**
     * Same as copyOf except id is 0, so the copy counts as a new item.
     */
    public static NoteItem2 copyAsNew(NoteItem2 otherItem) {
        NoteItem2 item = new NoteItem2();
        item.id = 0L;
        item.type = otherItem.type;
        item.text = otherItem.text.toString();
        item.name = otherItem.name;
        item.position = otherItem.position;
        item.color = otherItem.color;
        item.path = otherItem.path;
        item.checked = otherItem.checked;
        item.selected = otherItem.selected;
        item.editing = false;
        item.location.set(0, 0);
        return item;
    }
}
