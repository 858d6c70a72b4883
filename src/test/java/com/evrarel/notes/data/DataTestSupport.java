/*
 * Helpers used by the data and screen tests. They reset the database to an empty file, write a
 * UTF-8 test file, run a single-value SQL count, and save a note the way the editor does. saveNote
 * builds the note's content by wrapping each item's row id with a type number, inserts the item
 * rows before the Note row, and links them once the note id is known. All of them use
 * DatabaseHelper's shared database, so freshDatabase must run first in each test.
 */
package com.evrarel.notes.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.evrarel.notes.global.MyApplication;
import com.evrarel.notes.util.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Shared steps of the data tests: a fresh database, and notes saved the way the editor saves them. */
public final class DataTestSupport {
    private DataTestSupport() {
    }

    public static MyApplication app() {
        // The cast fails unless the test application is MyApplication.
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * DatabaseHelper keeps one static instance for the process, so a test reopens it on an empty
     * file at the path it uses. Robolectric's MediaPlayer knows no audio file, so each one is
     * given a 1.5 s duration.
     */
    public static SQLiteDatabase freshDatabase() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The path is read from the open instance before it is closed, because it is needed to
        // delete the file.
        String path = DatabaseHelper.getDatabase().getPath();
        DatabaseHelper.open(app()).close();
        // SQLiteDatabase.deleteDatabase also removes the journal and WAL files, so the reopen
        // below starts from an empty schema.
        SQLiteDatabase.deleteDatabase(new File(path));
        DatabaseHelper.open(app());
        return DatabaseHelper.getDatabase();
    }

    public static File file(String dir, String name, String body) throws Exception {
        File f = new File(dir, name);
        // Creates any missing parent directories. An existing file is overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(body.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * Saves text, one to-do, an image and a voice as NoteEditAdapter.saveNoteToDb does: the item
     * rows first, then the Note row, then the links. Returns the note id.
     */
    public static long saveNote(String text, String todo, String image, String voice, String... tagIds) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // Dates are stored in seconds, not milliseconds.
        long date = AppUtils.currentTimeSeconds();
        // Content starts with the text under type 0. Each item present then adds its row id under
        // its own type: 1 for the to-do, 3 for the image and 2 for the voice.
        String content = NoteRepository.wrapTaggedContent(0, "", text);
        List<String> todos = new ArrayList<>(), images = new ArrayList<>(), voices = new ArrayList<>();
        if (todo != null) {
            todos.add(String.valueOf(NoteRepository.insertTodoNow(todo, 0)));
            content = NoteRepository.wrapTaggedContent(1, content, todos.get(0));
        }
        if (image != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the image's size into the options, without decoding pixels. Those bounds
            // go into the Image row.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image, o);
            images.add(String.valueOf(db.insert("Image", null, NoteRepository.buildImageValuesWithData(o, image, image, "", 0L))));
            content = NoteRepository.wrapTaggedContent(3, content, images.get(0));
        }
        if (voice != null) {
            VoiceRecord record = new VoiceRecord();
            record.voiceType = 1;
            record.path = voice;
            record.date = System.currentTimeMillis();
            voices.add(String.valueOf(NoteRepository.insertVoice(0L, record)));
            content = NoteRepository.wrapTaggedContent(2, content, voices.get(0));
        }
        // The home text gains the to-do as an extra line, so searches on _home_content find either
        // one.
        String home = todo == null ? text : NoteRepository.appendLine(text, todo);
        ContentValues values = NoteRepository.buildNoteValues(1, content, date, 0, home, todo == null ? "" : todo,
                image == null ? "" : image, voice == null ? "" : voice, todos, Arrays.asList(tagIds));
        // Every note gets its own random UUID in _random_id.
        values.put("_random_id", UUID.randomUUID().toString());
        long id = db.insert("Note", null, values);
        // The links are written after the insert because they need the note id, which only exists
        // once the Note row does.
        NoteRepository.syncTodos(id, todos, true);
        NoteRepository.updateImages(id, images, true);
        NoteRepository.syncVoices(id, voices, true);
        return id;
    }

    public static int count(String sql, String... args) {
        android.database.Cursor c = DatabaseHelper.getDatabase().rawQuery(sql, args);
        try {
            // Returns the first column of the first row. The query must return a row, and count(*)
            // always returns one.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
