/*
 * Checks the database the app opens at start-up, both when it is new and when an older file is
 * found. A new database must be at version 2, be named DoNote.db and hold the five tables, and its
 * Note table must have the newer conflict and random-id columns. A hand-built version 1 file must
 * be upgraded in place. The upgrade keeps the old rows, gives every note and tag a random id and
 * adds the sync columns. Each test starts from DataTestSupport.freshDatabase(), so the two never
 * share data.
 */
package com.evrarel.notes.data;

import static com.evrarel.notes.data.DataTestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start's data part: MyApplication opens DoNote.db at version 2; a version 1 file is upgraded. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void freshStartCreatesVersionTwoWithFiveTables() {
        SQLiteDatabase db = DataTestSupport.freshDatabase();
        assertEquals(2, db.getVersion());
        assertEquals("DoNote.db", new File(db.getPath()).getName());
        for (String table : new String[]{"Note", "Tag", "ToDo", "Image", "Voice"}) {
            // The count is looked up in sqlite_master, so the test fails if a table is missing or
            // appears twice.
            assertEquals(table, 1, count("select count(*) from sqlite_master where type='table' and name=?", table));
        }
        Cursor c = db.query("Note", null, null, null, null, null, null);
        // A query with null columns returns every column, so a missing column gives an index of
        // -1.
        assertTrue(c.getColumnIndex("_is_conflict") >= 0 && c.getColumnIndex("_random_id") >= 0);
        c.close();
    }

    @Test
    public void upgradeFromVersionOneAddsColumnsAndRandomIds() {
        // The path is taken while the new database is open, so the version 1 file can be rebuilt
        // at the same path.
        String path = DataTestSupport.freshDatabase().getPath();
        // The helper's connection is closed before the file is deleted, so the next open() finds
        // only the version 1 file.
        DatabaseHelper.open(DataTestSupport.app()).close();
        SQLiteDatabase.deleteDatabase(new File(path));
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        // These statements recreate the version 1 schema, without the random-id and sync columns
        // that the upgrade must add.
        v1.execSQL("CREATE TABLE Note(_id integer PRIMARY KEY AUTOINCREMENT,_create_date integer,_date integer,_content text,_tag_id text,_todocontent_id text,_home_content text,_home_todo text,_home_image text,_home_voice text,key_lock_notes integer,_recover integer)");
        v1.execSQL("CREATE TABLE Tag(_id integer PRIMARY KEY AUTOINCREMENT,_recover integer,_tag text)");
        v1.execSQL("CREATE TABLE ToDo(_id integer PRIMARY KEY AUTOINCREMENT,_note_id integer,_todo_content text,_todo_order integer,_recover integer)");
        v1.execSQL("CREATE TABLE Image(_id integer PRIMARY KEY AUTOINCREMENT,_note_id integer,_image text,_imageData text,_width integer,_height integer)");
        v1.execSQL("CREATE TABLE Voice(_id integer PRIMARY KEY AUTOINCREMENT,_note_id integer,_voiceType integer,_voicePath text)");
        for (int i = 0; i < 5; i++) {
            v1.execSQL("insert into Note(_content,_recover) values('<_content,n" + i + ">',0)");
        }
        v1.execSQL("insert into Tag(_tag,_recover) values('help',0)");
        v1.execSQL("insert into Tag(_tag,_recover) values('work',0)");
        // Version 1 is what makes open() run the upgrade path instead of the create path.
        v1.setVersion(1);
        v1.close();

        DatabaseHelper.open(DataTestSupport.app());
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        assertEquals(2, db.getVersion());
        // The first notes take their random ids in order from AppUtils.appUuids, so note 1 gets
        // entry 0 and note 4 gets entry 3.
        assertEquals(AppUtils.appUuids[0], NoteRepository.getRandomIdById("1"));
        assertEquals(AppUtils.appUuids[3], NoteRepository.getRandomIdById("4"));
        // Note 5 still gets an id of 36 characters, the length of a UUID string.
        assertEquals(36, NoteRepository.getRandomIdById("5").length());
        // The first tag inserted, "help", is given this fixed random id, so looking it up returns
        // tag id 1.
        assertEquals("1", NoteRepository.getTagId("563d2d1d-8b87-4413-ac6a-6eca1a003a4e"));
        // No tag is left without a random id after the upgrade.
        assertEquals(0, count("select count(*) from Tag where _random_id is null"));
        // These updates only prove the new columns exist: writing to a missing column would throw.
        db.execSQL("update Image set _drive_id='d', _resource_id='r', _date=1");
        db.execSQL("update Voice set _drive_id='d', _resource_id='r', _date=1");
        db.execSQL("update Note set _upload_date=1, _is_conflict=0, _drive_id='d'");
        // A row written before the upgrade must still load through the repository's full read
        // path.
        assertNotNull(NoteRepository.getNote(5));
    }
}
