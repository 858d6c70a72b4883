/*
 * Keeps one process-wide DatabaseHelper that lazily opens the SQLite file "DoNote.db" at schema
 * version 2 through the inner NoteDbHelper. Callers run open first and then read the shared
 * connection through getDatabase; close releases it so that the next open builds a new helper. A
 * new install runs every statement in createTableSql, while an existing version-1 file runs the
 * grouped ALTER statements from upgradeSql and then has random ids filled in. A schema change
 * therefore has to go into both arrays, together with the version number.
 */
package com.evrarel.notes.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrarel.notes.util.AppUtils;

public class DatabaseHelper {
    private static DatabaseHelper instance;
    private SQLiteDatabase database;
    private NoteDbHelper helper;
    private Context context;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Only valid after open has run, because before that instance is null.
     */
    public static SQLiteDatabase getDatabase() {
        return instance.database;
    }

    /**
     * The first context passed is kept for the singleton's whole lifetime, and contexts given to
     * later calls are ignored. Calling open repeatedly is cheap because openDatabase does nothing
     * while a helper exists.
     */
    public static DatabaseHelper open(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        instance.openDatabase();
        return instance;
    }

    private void openDatabase() {
        if (helper == null) {
            helper = new NoteDbHelper(context);
            // getWritableDatabase is where onCreate or onUpgrade runs, so the schema is ready
            // before open returns.
            database = helper.getWritableDatabase();
        }
    }

    /**
     * After this call, the next open opens a new helper.
     */
    public void close() {
        if (helper != null) {
            // Only helper is reset; database keeps pointing at the closed connection until the
            // next open replaces it.
            database.close();
            helper.close();
            helper = null;
        }
    }

    public static final String[] createTableSql;
    static {
        String idSql = "_id";
        String dateSql = "_date";
        String contentSql = "_content";
        String recoverSql = "_recover";
        String randomIdSql = "_random_id";

        createTableSql = new String[] {
                AppUtils.concat("CREATE TABLE ", "Note", "(",
                        idSql, " integer PRIMARY KEY AUTOINCREMENT,", "_create_date", " integer,", dateSql, " integer,", contentSql, " text,", "_tag_id", " text,", "_todocontent_id", " text,", "_home_content", " text,", "_home_todo", " text,", "_home_image", "" +
                                " text,", "_home_voice", " text,", "key_lock_notes", " integer,", randomIdSql, " text,", "_drive_id", " text,", "_upload_date", " integer,", "_is_conflict", " integer,", recoverSql, " integer)"),
                AppUtils.concat("CREATE TABLE ", "Tag", "(",
                        idSql, " integer PRIMARY KEY AUTOINCREMENT,", dateSql, " integer,", randomIdSql, " text,", recoverSql, " integer,", "_tag", " text)"),
                AppUtils.concat("CREATE TABLE ", "ToDo", "(",
                        idSql, " integer PRIMARY KEY AUTOINCREMENT,", "_note_id", " integer,", "_todo_content", " text,", "_todo_order", " integer,", recoverSql, " integer)"),
                AppUtils.concat("CREATE TABLE ", "Image", "(",
                        idSql, " integer PRIMARY KEY AUTOINCREMENT,", "_note_id", " integer,", dateSql, " integer,", "_image", " text,", "_imageData", " text,", "_drive_id", " text,", "_resource_id", " text,", "_width", " integer,", "_height", " integer)"),
                AppUtils.concat("CREATE TABLE ", "Voice", "(",
                        idSql, " integer PRIMARY KEY AUTOINCREMENT,", "_note_id", " integer,", dateSql, " integer,", "_drive_id", " text,", "_resource_id", " text,", "_voiceType", " integer,", "_voicePath", " text)")
        };
    }

    // One group of statements per version step, indexed by the old version minus one
    public static final String[][] upgradeSql;
    static {
        String addNoteDriveId = AppUtils.concat("ALTER TABLE ", "Note", " ADD ", "_drive_id", " text");
        String addImageDriveId = AppUtils.concat("ALTER TABLE ", "Image", " ADD ", "_drive_id", " text");
        String addImageResourceId = AppUtils.concat("ALTER TABLE ", "Image", " ADD ", "_resource_id", " text");
        String addVoiceDriveId = AppUtils.concat("ALTER TABLE ", "Voice", " ADD ", "_drive_id", " text");
        String addVoiceResourceId = AppUtils.concat("ALTER TABLE ", "Voice", " ADD ", "_resource_id", " text");
        String addImageDate = AppUtils.concat("ALTER TABLE ", "Image", " ADD ", "_date", " integer");
        String addVoiceDate = AppUtils.concat("ALTER TABLE ", "Voice", " ADD ", "_date", " integer");
        String addNoteRandomId = AppUtils.concat("ALTER TABLE ", "Note", " ADD ", "_random_id", " text");
        String addNoteUploadDate = AppUtils.concat("ALTER TABLE ", "Note", " ADD ", "_upload_date", " integer");
        String addNoteConflict = AppUtils.concat("ALTER TABLE ", "Note", " ADD ", "_is_conflict", " integer");
        String addTagDate = AppUtils.concat("ALTER TABLE ", "Tag", " ADD ", "_date", " integer");
        String addTagRandomId = AppUtils.concat("ALTER TABLE ", "Tag", " ADD ", "_random_id", " text");

        // The single group is the step from version 1 to 2. Its twelve ALTER statements add drive
        // id, resource id, date, random id, upload date and conflict columns to Note, Image, Voice
        // and Tag.
        upgradeSql = new String[][]{
                {addNoteDriveId, addImageDriveId, addImageResourceId, addVoiceDriveId, addVoiceResourceId, addImageDate, addVoiceDate, addNoteRandomId, addNoteUploadDate, addNoteConflict, addTagDate, addTagRandomId}
        };
    }

    public class NoteDbHelper extends SQLiteOpenHelper {
        NoteDbHelper(Context context) {
            // Raising this version needs a matching group in upgradeSql, or onUpgrade indexes past
            // the end of the array.
            super(context, "DoNote.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : createTableSql) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs each step from oldVersion up to newVersion in order; for example, going from 1
            // to 2 gives i = 1 only and executes upgradeSql[0].
            for (int i = oldVersion; i < newVersion; i++) {
                for (String sql : upgradeSql[i - 1]) {
                    db.execSQL(sql);
                }
            }
            // Random ids are filled only after the ALTER statements have added the _random_id
            // columns, and only for databases that start at version 1.
            if (oldVersion == 1) {
                NoteRepository.fillRandomIds(db);
            }
        }
    }
}
