package com.evrarel.notes.data;

/**
 * List-row model for a note. Only the int 1 makes locked or dirty true.
 */
public class NoteItem {
    public String imagePath;
    public String driveId;
    public long date;
    public int type;
    public String todo;
    public String id;
    public boolean locked;
    public int syncState;
    public boolean dirty;
    public boolean checked;
    public String title;
    public String content;
    public String body;

    /**
     * Leaves dirty false. title and body (the cached title/body split) are unset in both constructors.
     */
    public NoteItem(String id, String content, String todo, String imagePath, String driveId, long date, int type, int locked, int syncState) {
        this.id = id;
        this.content = content;
        this.todo = todo;
        this.imagePath = imagePath;
        this.driveId = driveId;
        this.date = date;
        this.type = type;
        this.locked = locked == 1;
        this.syncState = syncState;
    }

    public NoteItem(String id, String content, String todo, String imagePath, String driveId, long date, int type, int locked, int recover, int syncState) {
        this.id = id;
        this.content = content;
        this.todo = todo;
        this.imagePath = imagePath;
        this.driveId = driveId;
        this.date = date;
        this.type = type;
        this.dirty = recover == 1;
        this.locked = locked == 1;
        this.syncState = syncState;
    }
}
