/*
 * Exercises NoteRepository against a fresh database, through notes saved with
 * DataTestSupport.saveNote. A saved note's raw content is parsed back into rows of text, to-do,
 * image and voice. The tests then check the share text, the stored summary and the home lists
 * built from those rows. Other tests cover moving notes through trash, restore and final delete,
 * and tag counting, renaming and deletion with locked notes. They also cover sort order, removal
 * of orphan media files, sync state, escaped LIKE search and the seeded help notes. Every test
 * gets its own database from setUp, while the repository comes from getInstance() and is shared.
 */
package com.evrarel.notes.data;

import static com.evrarel.notes.data.DataTestSupport.count;
import static com.evrarel.notes.data.DataTestSupport.file;
import static com.evrarel.notes.data.DataTestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evrarel.mixnote.R;
import com.evrarel.notes.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteRepositoryTest {
    private Context ctx;
    private SQLiteDatabase db;
    private NoteRepository repo;

    /**
     * Replaces the database before every test, so ids begin again at 1 and earlier rows cannot
     * affect counts.
     */
    @Before
    public void setUp() {
        ctx = DataTestSupport.app();
        db = DataTestSupport.freshDatabase();
        repo = NoteRepository.getInstance();
    }

    /**
     * Returns the note's raw stored content, the same string that parseContent splits into rows.
     */
    private String content(long id) {
        return repo.getContent(String.valueOf(id));
    }

    /**
     * A linear search by id string that returns null when the note is absent, so tests can assert
     * both presence and absence.
     */
    private static NoteItem find(List<NoteItem> notes, long id) {
        for (NoteItem n : notes) {
            if (n.id.equals(String.valueOf(id))) return n;
        }
        return null;
    }

    @Test
    public void savedNoteReadsBackThroughParseContentAndTheLists() throws Exception {
        String image = file(AppUtils.getImageDir(ctx), "p.jpg", "jpeg").getAbsolutePath();
        String voice = file(AppUtils.getVoiceDir(ctx), "v.amr", "amr").getAbsolutePath();
        long id = saveNote("Shopping", "milk", image, voice);

        // With 720 as the last argument, the image row's width comes back as 720.
        List<NoteRow> items = NoteRepository.parseContent(0, String.valueOf(id), content(id), 720);
        assertEquals(4, items.size());
        assertEquals("Shopping", items.get(0).content);
        assertEquals("<TODO_MARK milk", items.get(1).content);
        assertFalse(items.get(1).checked);
        assertEquals(1, items.get(2).type);
        assertEquals(image, items.get(2).content);
        assertEquals(image, items.get(2).path);
        assertEquals(720, items.get(2).width);
        assertEquals(voice, items.get(3).content);
        assertTrue(items.get(3).id > 0);
        assertEquals("00:01", items.get(3).duration);
        // The share text keeps only the text and to-do rows, joined by newlines, and drops the
        // mark.
        assertEquals("Shopping\nmilk", NoteRepository.toShareText(items));
        // The stored summary puts every row on a line that ends in a newline, with "[Picture]" and
        // "[Recording]" in place of the media.
        assertEquals("Shopping\nmilk\n[Picture]\n[Recording]\n", NoteRepository.buildContentMap(ctx, items).get("_content"));

        NoteItem note = find(repo.getNotes(0), id);
        assertEquals("Shopping\nmilk", note.content);
        assertEquals("milk", note.todo);
        assertEquals(image, note.imagePath);
        // A new note that was never uploaded reads as state 1, the same value getNoteState gives
        // below.
        assertEquals(1, note.syncState);
        TodoItem todo = repo.getTodoList(0).get(0);
        assertEquals("milk", todo.content);
        assertEquals(String.valueOf(id), todo.noteId);
        // The to-do of an unlocked note carries lock "0".
        assertEquals("0", todo.lock);
        ImageRecord img = repo.getHomeImages(0).get(0);
        assertEquals(image, img.path);
        assertEquals(String.valueOf(id), img.noteId);
        // The image's title is the note's first text line.
        assertEquals("Shopping", img.title);
        VoiceRecord rec = repo.getHomeVoices(0).get(0);
        assertEquals(voice, rec.path);
        assertEquals(String.valueOf(id), rec.noteId);
        assertEquals("milk", repo.getTodoMaps().get(0).get("_todo_content"));
    }

    @Test
    public void trashRestoreAndDeleteForGood() throws Exception {
        File image = file(AppUtils.getImageDir(ctx), "p.jpg", "jpeg");
        File voice = file(AppUtils.getVoiceDir(ctx), "v.amr", "amr");
        long id = saveNote("Trip", "tickets", image.getAbsolutePath(), voice.getAbsolutePath());
        String noteId = String.valueOf(id);

        // State 0 moves the note to trash, state 2 brings it back and state 1 deletes it for good.
        NoteRepository.updateRecoverState(0, noteId);
        assertTrue(find(repo.getNotes(1), id) == null);
        assertTrue(find(repo.getTrashNotes(1), id) != null);
        NoteRepository.updateRecoverState(2, noteId);
        assertTrue(find(repo.getNotes(1), id) != null);
        assertTrue(repo.getTrashNotes(1).isEmpty());

        NoteRepository.updateRecoverState(1, noteId);
        for (String table : new String[]{"Note where _id", "ToDo where _note_id", "Image where _note_id", "Voice where _note_id"}) {
            assertEquals(table, 0, count("select count(*) from " + table + "=?", noteId));
        }
        // A final delete also removes the media files from disk, not only the rows.
        assertFalse(image.exists());
        assertFalse(voice.exists());
    }

    @Test
    public void tagCountsRenameAndDelete() {
        String work = String.valueOf(db.insert("Tag", null, values("_tag", "work")));
        String home = String.valueOf(db.insert("Tag", null, values("_tag", "home")));
        // Note a carries both tags and has no to-do, while note b carries only "home" and has the
        // to-do "secret".
        long a = saveNote("a", null, null, null, work, home);
        long b = saveNote("b", "secret", null, null, home);
        db.execSQL("update Note set key_lock_notes=1 where _id=" + b);
        // With 0 as the second argument the to-dos of locked notes are left out, and with 1 they
        // are included.
        assertTrue("a locked note's todo stays hidden", repo.getTodosByTag(Long.parseLong(home), 0).isEmpty());
        assertEquals("secret", repo.getTodosByTag(Long.parseLong(home), 1).get(0).content);

        List<TagItem> tags = NoteRepository.getTags(0, 0);
        assertEquals("home", tags.get(0).name);
        // With 0 the locked note b is left out of the count, so "home" shows 1, and with 1 it
        // shows 2.
        assertEquals("1", tags.get(0).content);
        assertEquals("2", NoteRepository.getTags(0, 1).get(0).content);
        // Counts above 99 are capped in the text, so 100 becomes "99+".
        assertEquals("99+", NoteRepository.formatCount(100));

        // The tag is renamed straight in the table, so getTagName must read the current row.
        db.update("Tag", values("_tag", "house"), "_id = ?", new String[]{home});
        assertEquals("house", NoteRepository.getTagName(home));
        assertEquals(2, repo.getNotesByTagSorted(Long.parseLong(home), 1).size());

        // Deleting the tag strips it from every note. Note a keeps ",work," and note b, which had
        // only this tag, is left with no tag ids.
        NoteRepository.deleteTag(home);
        assertEquals(String.valueOf(a), repo.getNotesByTagSorted(Long.parseLong(work), 1).get(0).id);
        assertEquals(0, NoteRepository.countNotesWithTag(home));
        assertEquals(-1, NoteRepository.checkTagExists(Long.parseLong(home)));
        assertEquals(AppUtils.concat(",", work, ","), tagIds(a));
        assertEquals("", tagIds(b));
    }

    /**
     * Reads a note's raw _tag_id column directly, without going through the repository.
     */
    private String tagIds(long id) {
        android.database.Cursor c = db.rawQuery("select _tag_id from Note where _id=?", new String[]{String.valueOf(id)});
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    private static android.content.ContentValues values(String key, String value) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(key, value);
        return v;
    }

    @Test
    public void notesSortNewestFirstWhenHalfShareDateZero() {
        List<NoteItem> notes = new ArrayList<>();
        // Even i gets date i+1 and odd i gets date 0, giving dates 1, 0, 3, 0 and so on up to 31,
        // 0, so half the list ties at zero.
        for (int i = 0; i < 32; i++) notes.add(new NoteItem(String.valueOf(i), "", "", "", "", i % 2 == 0 ? i + 1 : 0, 0, 0, 0));
        // The repository itself is the Comparator, so the newest date, 31, must come first and a
        // zero date last.
        Collections.sort(notes, repo);
        assertEquals(31, notes.get(0).date);
        assertEquals(0, notes.get(31).date);
    }

    @Test
    public void orphanMediaFilesAreRemoved() throws Exception {
        File kept = file(AppUtils.getImageDir(ctx), "kept.jpg", "jpeg");
        File orphan = file(AppUtils.getImageDir(ctx), "orphan.jpg", "jpeg");
        File voice = file(AppUtils.getVoiceDir(ctx), "orphan.amr", "amr");
        // Only kept.jpg is referenced by a note, so every other file in the image and voice
        // folders counts as an orphan.
        saveNote("pic", null, kept.getAbsolutePath(), null);
        NoteRepository.deleteOrphanFiles(ctx);
        assertTrue(kept.exists());
        assertFalse(orphan.exists());
        assertFalse(voice.exists());
    }

    @Test
    public void noteStateIsSyncedChangedOrDuplicated() {
        String id = String.valueOf(saveNote("x", null, null, null));
        // State 1 means changed since upload, and 0 means _upload_date equals _date.
        assertEquals(1, NoteRepository.getNoteState(id));
        db.execSQL("update Note set _upload_date=_date");
        assertEquals(0, NoteRepository.getNoteState(id));
        // Copying every row with the same _random_id and _is_conflict 1 creates a duplicate, and
        // the state becomes 2.
        db.execSQL("insert into Note(_random_id,_date,_create_date,_is_conflict,_recover) select _random_id,1,1,1,0 from Note");
        assertEquals(2, NoteRepository.getNoteState(id));
        // A note that carries the first fixed id reads as 0 even with a duplicate and no upload
        // date, the same state the help note gets below.
        db.execSQL("update Note set _random_id=?, _upload_date=0", new Object[]{AppUtils.appUuids[0]});
        assertEquals(0, NoteRepository.getNoteState(id));
    }

    @Test
    public void searchMatchesEscapedTextOnly() {
        long sale = saveNote("50% off_sale (today)", null, null, null);
        long other = saveNote("500 offers", null, null, null);
        // Because % and _ are escaped, "50% off" and "off_sale (t" match only the literal text,
        // while "50" still matches both notes.
        assertEquals(Collections.singletonList(String.valueOf(sale)), ids(search("50% off")));
        assertEquals(Collections.singletonList(String.valueOf(sale)), ids(search("off_sale (t")));
        assertEquals(Collections.singletonList(String.valueOf(other)), ids(search("offer")));
        assertEquals(2, search("50").size());
    }

    /** As SearchFragment does: the escaped input between two %. */
    private List<NoteItem> search(String query) {
        return repo.getNotesByHomeContent(AppUtils.concat("%", AppUtils.escapeLikePattern(query), "%"), 0);
    }

    /**
     * Keeps the repository's order, so the singleton-list assertions also check that nothing else
     * came back.
     */
    private static List<String> ids(List<NoteItem> notes) {
        List<String> ids = new ArrayList<>();
        for (NoteItem n : notes) ids.add(n.id);
        return ids;
    }

    @Test
    public void helpNotesSeedFromRawFiles() {
        // The note is saved with no tags, with 0 as the fourth argument and with the first fixed
        // random id, and it becomes note 1 in the fresh database.
        NoteRepository.saveNote(ctx, AppUtils.readRawResource(ctx, R.raw.help1), new ArrayList<String>(), 0, AppUtils.appUuids[0]);
        List<NoteRow> items = NoteRepository.parseContent(0, "1", content(1), 720);
        NoteRow image = null;
        for (NoteRow item : items) if (item.type == 1) image = item;
        // The help image row holds a drawable name instead of a file path, and its Image row is
        // stored at 240 by 160.
        assertEquals("R.drawable.help_image_1", image.content);
        assertEquals(1, count("select count(*) from Image where _width=240 and _height=160 and _note_id=1"));
        assertTrue(items.get(0).content.startsWith("Welcome"));
        assertEquals(0, NoteRepository.getNoteState("1"));
        // A help note has date 0 and state 0, so it neither sorts as new nor shows as unsynced.
        assertEquals(0L, find(repo.getNotes(0), 1).date);
        for (int raw : new int[]{R.raw.help2, R.raw.help3, R.raw.help4}) {
            // The other raw help files are parsed straight from the resource text, with note id
            // "0".
            List<NoteRow> help = NoteRepository.parseContent(1, "0", AppUtils.readRawResource(ctx, raw), 720);
            assertTrue(help.size() >= 3 && help.get(0).type == 0);
        }
        // Only help1 was saved, so all three to-dos come from that one note.
        assertEquals(3, repo.getTodoList(0).size());
    }
}
