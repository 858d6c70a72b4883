/*
 * Pairs an int index with a list of NoteRow objects, keeping the list reference as it was given.
 */
package com.evrarel.notes.data;

import java.util.List;

public class UndoSnapshot {
    public List<NoteRow> noteItems;
    public int index;

    public UndoSnapshot(int index, List<NoteRow> noteItems) {
        this.index = index;
        this.noteItems = noteItems;
    }
}
