package com.evrarel.notes.data;

/**
 * List-row model for a note. Only the int 1 makes locked or recovered true.
 */
public class NoteItem {
    public String randomId;
    public String driveId;
    public long date;
    public int type;
    public String tagId;
    public String title;
    public boolean locked;
    public int order;
    public boolean recovered;
    public String subtitle;
    public String content;
    public String sortKey;

    /**
     * Leaves recovered false. subtitle and sortKey are unset in both constructors.
     */
    public NoteItem(String title, String content, String tagId, String randomId, String driveId, long date, int type, int locked, int order) {
        this.title = title;
        this.content = content;
        this.tagId = tagId;
        this.randomId = randomId;
        this.driveId = driveId;
        this.date = date;
        this.type = type;
        this.locked = locked == 1;
        this.order = order;
    }

    public NoteItem(String title, String content, String tagId, String randomId, String driveId, long date, int type, int locked, int recover, int order) {
        this.title = title;
        this.content = content;
        this.tagId = tagId;
        this.randomId = randomId;
        this.driveId = driveId;
        this.date = date;
        this.type = type;
        this.recovered = recover == 1;
        this.locked = locked == 1;
        this.order = order;
    }
}
