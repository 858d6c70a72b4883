package com.evrarel.notes.data;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrarel.frame.log.Logger;
import com.evrarel.mixnote.R;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One shared instance serves the instance methods. It is also the Comparator those methods pass to
 * Collections.sort, ordering by the date of whichever record type sortType selects.
 */
public class NoteRepository implements Comparator<Object> {
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to an
     * object whose constructor has not finished.
     */
    private static volatile NoteRepository instance = null;
    /**
     * Selects how compare casts its arguments: 0 for NoteItem, 1 for ImageRecord, any other value
     * for VoiceRecord. Each note getter here sets it to 0 right before sorting. It lives on the
     * shared instance, so it has to be set again before every sort.
     */
    int sortType = 0;

    private NoteRepository() {
    }

    /**
     * Checks once without locking, then checks again inside the class lock, so two racing first
     * calls still create only one instance.
     */
    public static NoteRepository getInstance() {
        if (instance == null) {
            synchronized (NoteRepository.class) {
                if (instance == null) {
                    instance = new NoteRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Parses the editor text into tokens, writes each to-do and image as its own row, then inserts
     * the Note row whose _content holds the rebuilt tokens. To-dos and images are written before
     * the note exists, so they start with no note id (null or 0). They are pointed at the new note
     * only after the insert returns its id, and the note insert cannot move earlier because the
     * rebuilt tokens need their row ids. Always returns true.
     */
    public static boolean saveNote(Context context, String note, List<String> tagList, int lockNotes, String randomId) {
        // home collects the rewritten tokens: text stays inline, while each to-do and image is
        // replaced by its new row id.
        String home = "";
        // Plain preview text: every text line and every to-do line, joined by appendLine.
        String homeContent = "";
        // homeTodo ends up holding the last to-do's text, and homeImage the first non-blank image
        // value.
        String homeTodo = "";
        String homeImage = "";
        List<String> todoIdList = new ArrayList<>();
        List<String> imageIdList = new ArrayList<>();
        List<String> todoList = new ArrayList<>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes the decode calls below fill only outWidth and outHeight without
        // building a bitmap, and those two fields are all that buildImageValuesWithData reads.
        options.inJustDecodeBounds = true;
        boolean isFirstImage = false;
        // Note dates come from AppUtils.currentTimeSeconds, whereas the to-do order and the image
        // _date below use System.currentTimeMillis.
        long now = AppUtils.currentTimeSeconds();
        Pattern pattern = Pattern.compile("<[^>]+>");
        Matcher matcher = pattern.matcher(note);
        while (matcher.find()) {
            String group = matcher.group().substring(1, matcher.group().length() - 1);
            // Splits at the first comma only. For the token <_todo,buy milk, eggs> the tag is
            // "_todo" and the content is "buy milk, eggs", because any later commas stay in the
            // content.
            int pos = group.indexOf(",");
            // A token without a comma produces nothing.
            if (pos >= 0 && pos <= group.length() - 1) {
                String tag = group.substring(0, pos);
                String content = group.substring(pos + 1);
                if ("_content".equals(tag)) {
                    homeContent = appendLine(homeContent, content);
                    // Text keeps its content inline in home, HTML-escaped by wrapTaggedContent;
                    // parseContent reverses this with unescapeHtml.
                    home = wrapTaggedContent(0, home, content);
                } else if ("_todo".equals(tag)) {
                    homeContent = appendLine(homeContent, content);
                    // The to-do row is inserted with a null note id and the current time as its
                    // order. moveTodo attaches it once the note id is known.
                    long todoId = insertTodoNow(content, 0);
                    todoList.add(String.valueOf(todoId));
                    todoIdList.add(String.valueOf(todoId));
                    home = wrapTaggedContent(1, home, String.valueOf(todoId));
                    homeTodo = content;
                } else if ("_image".equals(tag) && !TextUtils.isEmpty(AppUtils.stripWhitespace(content))) {
                    if (!isFirstImage) {
                        isFirstImage = true;
                        homeImage = content;
                    }
                    // Content starting with "R" is treated as a packaged drawable: the first 11
                    // characters are dropped, and the rest is looked up as a drawable name in this
                    // app's package. Any other content is decoded as a file path.
                    if (content.startsWith("R")) {
                        BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(content.substring(11, content.length()), "drawable", context.getPackageName()), options);
                    } else {
                        BitmapFactory.decodeFile(content, options);
                    }
                    // The same value goes into both _image and _imageData, and the row carries
                    // note id 0 until the loop that runs after the note insert.
                    ContentValues cv = buildImageValuesWithData(options, content, content, "", 0L);
                    // The new row id replaces the image path in home, so the stored note refers to
                    // its images by id.
                    String imageId = String.valueOf(DatabaseHelper.getDatabase().insert("Image", null, cv));
                    imageIdList.add(imageId);
                    home = wrapTaggedContent(3, home, imageId);
                }
            }
        }
        // Type 1 makes buildNoteValues set _create_date, and both dates use now. A fresh
        // note therefore starts with _date equal to _create_date.
        ContentValues noteValues = buildNoteValues(1, home, now, lockNotes, homeContent, homeTodo, homeImage, "", todoIdList, tagList);
        // _random_id is the key that getIdByRandomId, getUploadDate, getDriveIdByRandomId and
        // getSyncInfoMap use to find this note again.
        noteValues.put("_random_id", randomId);
        long noteId = DatabaseHelper.getDatabase().insert("Note", null, noteValues);
        // Attaches each to-do created above to the id that the insert just returned.
        int size = todoList.size();
        for (int i = 0; i < size; i++) {
            moveTodo(String.valueOf(noteId), todoList.get(i));
        }
        int imageCount = imageIdList.size();
        for (int i = 0; i < imageCount; i++) {
            // Re-parents the images the same way, by row id.
            ContentValues cv = new ContentValues();
            cv.put("_note_id", String.valueOf(noteId));
            DatabaseHelper.getDatabase().update("Image", cv, "_id = ?", new String[]{imageIdList.get(i)});
        }
        return true;
    }

    /**
     * Inserts an unattached to-do whose _todo_order is the current time in milliseconds, so later
     * inserts get larger order values. Returns the new row id.
     */
    public static long insertTodoNow(String content, int recoverState) {
        return insertTodo(null, content, recoverState, System.currentTimeMillis());
    }

    public static long insertTodo(String noteId, String todoContent, int recoverState, long todoOrder) {
        ContentValues cv = new ContentValues();
        cv.put("_note_id", noteId);
        cv.put("_recover", Integer.valueOf(recoverState));
        cv.put("_todo_content", todoContent);
        cv.put("_todo_order", String.valueOf(todoOrder));
        return DatabaseHelper.getDatabase().insert("ToDo", null, cv);
    }

    /**
     * Same as buildNoteValuesWithDates, with one date used both as the creation date (written only
     * for type 1) and as _date.
     */
    public static ContentValues buildNoteValues(int type, String content, long date, int lockNotes, String homeContent, String homeTodo, String homeImage, String homeVoice, List<String> todoList, List<String> tagList) {
        return buildNoteValuesWithDates(type, content, date, date, lockNotes, homeContent, homeTodo, homeImage, homeVoice, todoList, tagList);
    }

    /**
     * Builds Note column values for an insert or an update. _recover is always reset to 0, and
     * _create_date is written only when type is 1. The to-do and tag id lists are written only
     * when non-null, so an update leaves those columns as they were when a list is null. Each list
     * is stored as its toString form passed through AppUtils.normalizeSeparators.
     */
    public static ContentValues buildNoteValuesWithDates(int type, String content, long date, long modifiedDate, int lockNotes, String homeContent, String homeTodo, String homeImage, String homeVoice, List<String> todoList, List<String> tagList) {
        ContentValues cv = new ContentValues();
        cv.put("_recover", Integer.valueOf(0));
        cv.put("_content", content);
        if (todoList != null) {
            cv.put("_todocontent_id", AppUtils.normalizeSeparators(todoList.toString()));
        }
        if (type == 1) {
            cv.put("_create_date", Long.valueOf(date));
        }
        cv.put("_date", Long.valueOf(modifiedDate));
        cv.put("key_lock_notes", Integer.valueOf(lockNotes));
        if (tagList != null) {
            cv.put("_tag_id", AppUtils.normalizeSeparators(tagList.toString()));
        }
        cv.put("_home_content", homeContent);
        cv.put("_home_todo", homeTodo);
        cv.put("_home_image", homeImage);
        cv.put("_home_voice", homeVoice);
        return cv;
    }

    /**
     * Image values for a caller that gives the stored name and path directly. Width and height
     * come from bitmap options filled by a bounds-only decode, and _date is the current time in
     * milliseconds.
     */
    public static ContentValues buildImageValuesWithData(BitmapFactory.Options bitmapOptions, String image, String imageData, String driveId, long noteId) {
        ContentValues cv = new ContentValues();
        cv.put("_width", Integer.valueOf(bitmapOptions.outWidth));
        cv.put("_height", Integer.valueOf(bitmapOptions.outHeight));
        cv.put("_image", image);
        cv.put("_imageData", imageData);
        cv.put("_note_id", Long.valueOf(noteId));
        cv.put("_drive_id", driveId);
        cv.put("_date", Long.valueOf(System.currentTimeMillis()));
        return cv;
    }

    /**
     * Image values built from a record: _image is left empty and the record's path goes into
     * _imageData. item.noteId must parse as a long, or Long.parseLong throws
     * NumberFormatException. _resource_id is added only when the record has a non-empty one.
     */
    public static ContentValues buildImageValues(BitmapFactory.Options o, ImageRecord item) {
        ContentValues cv = new ContentValues();
        cv.put("_width", Integer.valueOf(o.outWidth));
        cv.put("_height", Integer.valueOf(o.outHeight));
        cv.put("_image", "");
        cv.put("_imageData", item.path);
        cv.put("_note_id", Long.valueOf(Long.parseLong(item.noteId)));
        cv.put("_drive_id", item.driveId);
        cv.put("_date", Long.valueOf(item.date));
        if (!TextUtils.isEmpty(item.resourceId)) {
            cv.put("_resource_id", item.resourceId);
        }
        return cv;
    }

    /**
     * Returns the id of an existing Image row with the same path (compared with LIKE), date and
     * note id, and inserts a new row only when none exists. Width and height are copied into
     * bitmap options only so that buildImageValues can read them from there.
     */
    public static long saveImage(ImageRecord item) {
        int imageId = -1;
        String sql = AppUtils.concat("select ", "_id", " from ", "Image", " where ", "_imageData", " like ? and ", "_date", "=? and ", "_note_id", "=?");
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{item.path, String.valueOf(item.date), item.noteId});
        // Only the first matching row is taken.
        if (cursor.moveToFirst()) {
            imageId = cursor.getInt(0);
        }
        cursor.close();
        if (imageId > 0) {
            return imageId;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = item.width;
        o.outHeight = item.height;
        return DatabaseHelper.getDatabase().insert("Image", null, buildImageValues(o, item));
    }

    /**
     * The same find-or-insert as saveImage, for the Voice table: path by LIKE, exact date and
     * exact note id. When a new row is needed, the record's note id must parse as a long.
     */
    public static long saveVoice(VoiceRecord item) {
        int voiceId = -1;
        String sql = AppUtils.concat("select ", "_id", " from ", "Voice", " where ", "_voicePath", " like ? and ", "_date", "=? and ", "_note_id", "=?");
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{item.path, String.valueOf(item.date), item.noteId});
        if (cursor.moveToFirst()) {
            voiceId = cursor.getInt(0);
        }
        cursor.close();
        return voiceId > 0 ? voiceId : insertVoice(Long.parseLong(item.noteId), item);
    }

    /**
     * Inserts a Voice row for noteId; _resource_id is written only when the record has a non-empty
     * one.
     */
    public static long insertVoice(long noteId, VoiceRecord item) {
        ContentValues cv = new ContentValues();
        cv.put("_note_id", Long.valueOf(noteId));
        cv.put("_voiceType", Integer.valueOf(item.voiceType));
        cv.put("_voicePath", item.path);
        cv.put("_drive_id", item.driveId);
        cv.put("_date", Long.valueOf(item.date));
        if (!TextUtils.isEmpty(item.resourceId)) {
            cv.put("_resource_id", item.resourceId);
        }
        return DatabaseHelper.getDatabase().insert("Voice", null, cv);
    }

    /**
     * SQL fragment that is true when the column is NULL or has zero length. For "_resource_id" it
     * yields (length(_resource_id)<=0 or _resource_id is null). The upload checks use it to find
     * resources that have no resource id yet.
     */
    private static String buildResourceEmptyClause(String resourceColumn) {
        return AppUtils.concat("(length(", resourceColumn, ")<=0 or ", resourceColumn, " is null)");
    }

    /**
     * Runs a single-value query such as COUNT(*) and returns its first column, or 0 when no row
     * comes back. The finally block closes the cursor even when reading fails.
     */
    private static int queryCount(String sql, String[] args) {
        int count = 0;
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, args);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Lists the images of a note that still need uploading: not a packaged drawable (the path does
     * not start with "R") and missing either the drive id or the resource id. A null or empty
     * noteId gives an empty list. Each record carries only the note id, path and drive id.
     */
    public static List<ImageRecord> getUnuploadedImages(String noteId) {
        List<ImageRecord> unuploaded = new ArrayList<>();
        if (!TextUtils.isEmpty(noteId)) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Image where _note_id = ?", new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String driveId = cursor.getString(cursor.getColumnIndex("_drive_id"));
                String resourceId = cursor.getString(cursor.getColumnIndex("_resource_id"));
                String imageData = cursor.getString(cursor.getColumnIndex("_imageData"));
                if (!imageData.startsWith("R") && (TextUtils.isEmpty(driveId) || TextUtils.isEmpty(resourceId))) {
                    ImageRecord image = new ImageRecord(null, noteId, imageData, driveId);
                    unuploaded.add(image);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return unuploaded;
    }

    /**
     * Voices of a note that have no resource id yet, one record per distinct pair of path and
     * drive id. The drive id is not checked, and an empty but non-null noteId still runs the
     * query.
     */
    public static List<VoiceRecord> getUnuploadedVoices(String noteId) {
        List<VoiceRecord> unuploaded = new ArrayList<>();
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select DISTINCT ", "_voicePath", ",", "_drive_id", " from ", "Voice", " where ", "_note_id", " = ?", " and ", buildResourceEmptyClause("_resource_id")), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VoiceRecord voice = new VoiceRecord(null, noteId, cursor.getString(0), cursor.getString(1));
                unuploaded.add(voice);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return unuploaded;
    }

    /**
     * True when no image (other than R.drawable ones) and no voice lacks a resource id. With a
     * non-empty noteId only that note's rows are counted. With a null or empty one, subSql stays
     * empty and args stays null, so the counts span every note. Any positive total is logged
     * before false is returned.
     */
    public static boolean isAllUploaded(String noteId) {
        String subSql = "";
        String[] args = null;
        if (!TextUtils.isEmpty(noteId)) {
            subSql = AppUtils.concat("_note_id", " = ? and ");
            args = new String[]{noteId};
        }
        int imageCount = queryCount(AppUtils.concat("select COUNT(*) from ", "Image", " where ", subSql, "_imageData", " not like 'R.drawable%' and ", buildResourceEmptyClause("_resource_id")), args);
        int sum = queryCount(AppUtils.concat("select COUNT(*) from ", "Voice", " where ", subSql, buildResourceEmptyClause("_resource_id")), args) + imageCount;
        if (sum > 0) {
            Logger.log("笔记", noteId, "中有", Integer.valueOf(sum), "个资源文件未上传成功");
        }
        return sum == 0;
    }

    /**
     * Stores the drive id on every note whose _random_id matches by LIKE, and returns true when at
     * least one row changed.
     */
    public static boolean updateDriveId(String randomId, String driveId) {
        ContentValues cv = new ContentValues();
        cv.put("_drive_id", driveId);
        int rows = DatabaseHelper.getDatabase().update("Note", cv, AppUtils.concat("_random_id", " like ?"), new String[]{randomId});
        return rows > 0;
    }

    /**
     * True when the note's _date still equals its _create_date, and false for an unknown id. The
     * list getters use it to show an unedited note with a zero date.
     */
    public static boolean isDateUnchanged(String noteId) {
        boolean result = false;
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{noteId});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long createDate = cursor.getLong(cursor.getColumnIndex("_create_date"));
            if (cursor.getLong(cursor.getColumnIndex("_date")) == createDate) {
                result = true;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the first non-empty drive id among the Image rows with exactly this path. If none
     * has one, the last row's value comes back as read, possibly null or empty, and "" comes back
     * when no row matches.
     */
    public static String getImageDriveId(String path) {
        String imageDriveId = "";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_drive_id", " from Image where _imageData = ?"), new String[]{path});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            imageDriveId = cursor.getString(0);
            if (!TextUtils.isEmpty(imageDriveId)) {
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return imageDriveId;
    }

    /**
     * The same scan as getImageDriveId, for _resource_id. updateImages calls both to copy one pair
     * of upload ids onto every row that shares a path.
     */
    public static String getImageResourceId(String path) {
        String resourceId = "";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_resource_id", " from Image where _imageData = ?"), new String[]{path});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            resourceId = cursor.getString(0);
            if (!TextUtils.isEmpty(resourceId)) {
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return resourceId;
    }

    /**
     * Path of the Voice row with this id, or "" when there is no such row.
     */
    public static String getVoicePathById(String id) {
        String voicePath = "";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_voicePath", " from Voice where _id = ?"), new String[]{id});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            voicePath = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return voicePath;
    }

    /**
     * Creation date of a note, or 0 when noteId is null or no row matches. getModifiedDate below
     * does the same for _date.
     */
    public static long getCreateDate(String noteId) {
        long date = 0L;
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_create_date", " from Note where _id = ?"), new String[]{noteId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    date = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return date;
    }

    public static long getModifiedDate(String noteId) {
        long date = 0L;
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_date", " from Note where _id = ?"), new String[]{noteId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    date = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return date;
    }

    /**
     * Finds the note by _random_id with LIKE and returns the _upload_date of the first match, or 0
     * when there is none. getDriveIdByRandomId and getIdByRandomId below follow the same pattern.
     */
    public static long getUploadDate(String randomId) {
        long date = 0L;
        if (randomId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().query("Note", new String[]{"_upload_date"}, AppUtils.concat("_random_id", " like ?"), new String[]{randomId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    date = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return date;
    }

    public static String getDriveIdByRandomId(String randomId) {
        String driveId = "";
        if (randomId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().query("Note", new String[]{"_drive_id"}, AppUtils.concat("_random_id", " like ?"), new String[]{randomId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    driveId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return driveId;
    }

    public static String getRandomIdById(String noteId) {
        String randomId = "";
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_random_id", " from Note where _id = ?"), new String[]{noteId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    randomId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return randomId;
    }

    /**
     * A result of 0 means that no note has this random id.
     */
    public static long getIdByRandomId(String randomId) {
        long noteId = 0L;
        if (randomId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from Note where _random_id like ?"), new String[]{randomId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    noteId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return noteId;
    }

    /**
     * True when the note's random id is shared by more than one Note row. The random id is first
     * read by _id, where the last row wins, and rows are then counted with exact equality rather
     * than LIKE. If the id matches no note, the count runs for an empty random id.
     */
    public static boolean hasDuplicateRandomId(String noteId) {
        boolean result = false;
        if (noteId != null) {
            String randomId = "";
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_random_id", " from Note where _id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                randomId = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
            Cursor idCursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from Note where _random_id = ?"), new String[]{randomId});
            result = idCursor.getCount() > 1;
            idCursor.close();
        }
        return result;
    }

    /**
     * Passes -1 as the date, so findNoteIdByDate never answers "-1" here; the result is the
     * conflict copy's id or "".
     */
    public static String getConflictId(String randomId) {
        return findNoteIdByDate(randomId, -1L);
    }

    // Returns the id of the conflict copy for the random id, "-1" when its date equals the given one.
    public static String findNoteIdByDate(String randomId, long date) {
        String noteId = "";
        if (randomId != null) {
            // Only rows flagged _is_conflict=1 are candidates, and only the first of them is
            // looked at. With date 100, a first conflict row dated 100 gives "-1" and one dated 90
            // gives its _id. No conflict row at all gives "".
            Cursor cursor = DatabaseHelper.getDatabase().query("Note", new String[]{"_id", "_date"}, AppUtils.concat("_random_id", " like ? and ", "_is_conflict", "=1"), new String[]{randomId}, null, null, null);
            cursor.moveToFirst();
            noteId = !cursor.isAfterLast()
                    ? date > 0L && cursor.getLong(1) == date ? "-1" : cursor.getString(cursor.getColumnIndex("_id")) : "";
            cursor.close();
        }
        return noteId;
    }

    /**
     * Returns the note's _is_conflict value, or 0 when noteId is null or unknown. The list getters
     * skip notes for which this is 1.
     */
    public static int isConflict(String noteId) {
        int conflict = 0;
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_is_conflict", " from Note where _id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                conflict = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return conflict;
    }

    /**
     * Raw _imageData values of a note's images, in query order; deleteImageFiles deletes the files
     * at these paths.
     */
    public static List<String> getImagePaths(String noteId) {
        List<String> imagePathList = new ArrayList<>();
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_imageData", " from Image where _note_id = ?"), new String[]{noteId});
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                imagePathList.add(cursor.getString(0));
            }
            cursor.close();
        }
        return imagePathList;
    }

    /**
     * Turns stored token text back into editor rows: type 0 for text (HTML-unescaped), 1 for
     * images, 2 for to-dos and 3 for voices. Ids inside tokens are resolved against the child
     * tables. The type argument plays no part in parsing; it is copied into each image row's width
     * field. A token without a comma, or with an unknown tag, produces no row.
     */
    public static List<NoteRow> parseContent(int lockNotes, String noteId, String content, int type) {
        List<NoteRow> list = new ArrayList<>();
        Matcher matcher = Pattern.compile("<[^>]+>").matcher(content);
        while (matcher.find()) {
            String group = matcher.group().substring(1, matcher.group().length() - 1);
            int pos = group.indexOf(",");
            if (pos >= 0 && pos <= group.length() - 1) {
                String tag = group.substring(0, pos);
                String val = group.substring(pos + 1);
                NoteRow item = new NoteRow();
                if ("_content".equals(tag)) {
                    item.type = 0;
                    item.content = AppUtils.unescapeHtml(val);
                    list.add(item);
                } else if ("_voice".equals(tag)) {
                    item.type = 3;
                    // A value ending in .amr is a file path, so its id is looked up by path. Any
                    // other value is a Voice row id, so the path is looked up instead, and the
                    // value must parse as a long.
                    if (val.trim().endsWith(".amr")) {
                        item.content = val;
                        item.id = getVoiceId(val);
                        item.duration = AppUtils.formatDuration(AppUtils.getAudioDuration(val));
                        list.add(item);
                    } else {
                        item.content = getVoicePathById(val);
                        item.id = Long.parseLong(val);
                        item.duration = AppUtils.formatDuration(AppUtils.getAudioDuration(item.content));
                        list.add(item);
                    }
                } else if ("_todo".equals(tag)) {
                    item.type = 2;
                    if (lockNotes == 0) {
                        item.content = AppUtils.concat("<TODO_MARK ", getTodoContent(val));
                        item.id = Long.parseLong(val);
                        item.checked = isTodoDone(val);
                    } else {
                        item.content = AppUtils.concat("<TODO_MARK ", val);
                        item.checked = false;
                    }
                    list.add(item);
                } else if ("_image".equals(tag)) {
                    item.type = 1;
                    // Three image forms are handled: a .jpg path, whose name and id are looked up
                    // by path; an Image row id, meaning any value not starting with "R", which
                    // must parse as a long; and an "R" drawable reference, used as both content
                    // and path. getImage returns a blank record when no row matches, so the row
                    // then gets null content and path.
                    if (val.trim().endsWith(".jpg")) {
                        item.content = val.trim();
                        item.path = getImageName(noteId, val.trim());
                        item.id = getImageId(val.trim());
                    } else if (!val.trim().startsWith("R")) {
                        ImageRecord image = getImage(val);
                        if (image != null) {
                            item.content = image.path;
                            item.path = image.imageName;
                            item.id = Long.parseLong(val);
                        }
                    } else {
                        item.content = val.trim();
                        item.path = val.trim();
                    }
                    item.width = type;
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Builds the preview text for a list of rows. Each text row and each to-do's text (marker
     * removed) becomes one line, and each image or voice row becomes a bracketed localized label.
     * "_tag" is true when any image or voice row is present. For null items only "_content" is
     * set, to "".
     */
    public static Map<String, Object> buildContentMap(Context context, List<NoteRow> items) {
        String home = "";
        Map<String, Object> map = new HashMap<>();
        if (items == null) {
            map.put("_content", "");
        } else {
            boolean hasImage = false;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                NoteRow item = items.get(i);
                if (item.type == 0) {
                    home = AppUtils.concat(home, item.content, "\n");
                } else if (item.type == 2) {
                    String content = item.content;
                    String temp = "";
                    String tmpContent = AppUtils.stripWhitespace(content);
                    if ("<TODO_MARK ".length() < tmpContent.length() + 1 && !"<TODO_MARK ".equals(content)) {
                        temp = content.substring("<TODO_MARK ".length(), content.length()).trim();
                    }
                    home = AppUtils.concat(home, temp, "\n");
                } else if (item.type == 1) {
                    hasImage = true;
                    home = AppUtils.concat(home, "[", context.getString(R.string.picker_title), "]", "\n");
                } else if (item.type == 3) {
                    hasImage = true;
                    home = AppUtils.concat(home, "[", context.getString(R.string.record_title), "]", "\n");
                }
            }
            map.put("_content", home);
            map.put("_tag", hasImage);
        }
        return map;
    }

    /**
     * Appends one token to body. Type 0 HTML-escapes the text, types 1 (to-do) and 2 (voice)
     * append the value as it is, and every other type appends an image token. Example: type 1 with
     * body "<_content,hi>" and content "12" gives "<_content,hi><_todo,12>".
     */
    public static String wrapTaggedContent(int type, String body, String content) {
        if (type == 0) {
            return AppUtils.concat(body, "<", "_content", ",", AppUtils.escapeHtml(content), ">");
        } else if (type == 1) {
            return AppUtils.concat(body, "<", "_todo", ",", content, ">");
        } else if (type == 2) {
            return AppUtils.concat(body, "<", "_voice", ",", content, ">");
        } else {
            return AppUtils.concat(body, "<", "_image", ",", content, ">");
        }
    }

    public static String toShareText(List<NoteRow> itemList) {
        String result = null;
        int markLength = "<TODO_MARK ".length();
        int size = itemList.size();
        for (int i = 0; i < size; i++) {
            NoteRow item = itemList.get(i);
            int type = item.type;
            String val = item.content;
            if (type == 0 && !TextUtils.isEmpty(val)) {
                if (!TextUtils.isEmpty(result)) {
                    val = AppUtils.concat(result, "\n", val);
                }
            } else if (2 == type) {
                String stripped = AppUtils.stripWhitespace(val);
                if (markLength < stripped.length() && !"<TODO_MARK ".equals(stripped)) {
                    val = val.substring(markLength, val.length()).trim();
                    if (!TextUtils.isEmpty(result)) {
                        val = AppUtils.concat(result, "\n", val);
                    }
                } else {
                    val = result;
                }
            } else {
                val = result;
            }
            result = val;
        }
        return result;
    }

    /**
     * Applies one state change to a note and then to its to-dos. Type 0 sets _recover to 1, type 1
     * deletes the note together with its conflict copy, and type 2 sets _recover back to 0. Any
     * other type reaches only updateTodoStates, which does nothing with it.
     */
    public static void updateRecoverState(int type, String noteId) {
        if (type == 0) {
            ContentValues cv = new ContentValues();
            cv.put("_recover", Integer.valueOf(1));
            if (!TextUtils.isEmpty(noteId)) {
                // A note passing AppUtils.isKnownUuid keeps its _date while that still equals
                // _create_date, so it stays in the unedited state that the list getters show with
                // a zero date. Every other note gets its _date moved to now. With an empty noteId
                // only _recover is put into the values.
                if (AppUtils.isKnownUuid(getRandomIdById(noteId))) {
                    long modifiedDate = getModifiedDate(noteId);
                    if (getCreateDate(noteId) != modifiedDate) {
                        cv.put("_date", AppUtils.currentTimeSeconds());
                    }
                } else {
                    cv.put("_date", AppUtils.currentTimeSeconds());
                }
            }
            DatabaseHelper.getDatabase().update("Note", cv, "_id = ?", new String[]{noteId});
        } else if (1 == type) {
            // The conflict copy is looked up before deleteNote removes the note, because its
            // random id is read from that note's row.
            String conflictId = getConflictId(getRandomIdById(noteId));
            deleteNote(noteId);
            if (!TextUtils.isEmpty(conflictId)) {
                deleteNote(conflictId);
            }
        } else if (2 == type) {
            ContentValues cv = new ContentValues();
            cv.put("_recover", Integer.valueOf(0));
            if (!TextUtils.isEmpty(noteId)) {
                if (AppUtils.isKnownUuid(getRandomIdById(noteId))) {
                    long modifiedDate = getModifiedDate(noteId);
                    if (getCreateDate(noteId) != modifiedDate) {
                        cv.put("_date", AppUtils.currentTimeSeconds());
                    }
                } else {
                    cv.put("_date", AppUtils.currentTimeSeconds());
                }
            }
            DatabaseHelper.getDatabase().update("Note", cv, "_id = ?", new String[]{noteId});
        }
        // For type 1 the to-dos are already gone through deleteNote, so this call finds none.
        updateTodoStates(type, noteId);
    }

    /**
     * Applies updateTodoState with the same type to every to-do of the note.
     */
    public static void updateTodoStates(int recoverState, String noteId) {
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from ToDo where _note_id = ?", new String[]{noteId});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            updateTodoState(cursor.getLong(cursor.getColumnIndex("_id")), recoverState);
        }
        cursor.close();
    }

    /**
     * Uses the same type codes as updateRecoverState: 0 sets _recover to 1, 1 deletes the row, and
     * 2 sets _recover to 0. Any other value does nothing.
     */
    public static void updateTodoState(long todoId, int type) {
        String tempId = String.valueOf(todoId);
        if (type == 0) {
            ContentValues cv = new ContentValues();
            cv.put("_recover", Integer.valueOf(1));
            DatabaseHelper.getDatabase().update("ToDo", cv, "_id = ?", new String[]{tempId});
        } else if (1 == type) {
            DatabaseHelper.getDatabase().delete("ToDo", "_id = ?", new String[]{tempId});
        } else if (2 == type) {
            ContentValues cv = new ContentValues();
            cv.put("_recover", Integer.valueOf(0));
            DatabaseHelper.getDatabase().update("ToDo", cv, "_id = ?", new String[]{tempId});
        }
    }

    /**
     * Re-parents one to-do. saveNote and syncTodos use it to attach rows that were created before
     * their note id was known.
     */
    public static void moveTodo(String noteId, String todoId) {
        ContentValues cv = new ContentValues();
        cv.put("_note_id", noteId);
        DatabaseHelper.getDatabase().update("ToDo", cv, "_id = ?", new String[]{todoId});
    }

    /**
     * Deletes each to-do of the note row by row; a null id does nothing.
     */
    public static void deleteTodos(String noteId) {
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from ToDo where _note_id = ?", new String[]{noteId});
            int id = cursor.getColumnIndexOrThrow("_id");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                DatabaseHelper.getDatabase().delete("ToDo", "_id = ?", new String[]{cursor.getString(id)});
            }
            cursor.close();
        }
    }

    /**
     * Attaches the given image ids to noteId, optionally deletes the note's other images, and then
     * makes every row of the note that shares a path carry one drive id and one resource id. Those
     * ids come from getImageDriveId and getImageResourceId, which search every Image row with that
     * path and not just this note's rows, so an upload recorded on any copy reaches all of them.
     */
    public static void updateImages(long noteId, List<String> imageIds, boolean isUpdateImageData) {
        int size = imageIds.size();
        for (int i = 0; i < size; i++) {
            ContentValues cv = new ContentValues();
            cv.put("_note_id", String.valueOf(noteId));
            DatabaseHelper.getDatabase().update("Image", cv, "_id = ?", new String[]{imageIds.get(i)});
        }
        // paths also collects the paths of rows deleted just below; a path whose rows were all
        // deleted finds no rows later and changes nothing.
        List<String> paths = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Image where _note_id = ?", new String[]{String.valueOf(noteId)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("_imageData"));
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            paths.add(path);
            // Ids are compared as strings, so imageIds must hold the decimal row ids exactly as
            // _id reads back.
            if (isUpdateImageData && !imageIds.contains(id)) {
                DatabaseHelper.getDatabase().delete("Image", "_id = ?", new String[]{id});
            }
        }
        cursor.close();
        int pathCount = paths.size();
        for (int i = 0; i < pathCount; i++) {
            List<ImageRecord> imageItems = new ArrayList<>();
            Cursor imageCursor = DatabaseHelper.getDatabase().rawQuery("select * from Image where _note_id = ?", new String[]{String.valueOf(noteId)});
            for (imageCursor.moveToFirst(); !imageCursor.isAfterLast(); imageCursor.moveToNext()) {
                if (paths.get(i).equals(imageCursor.getString(imageCursor.getColumnIndex("_imageData")))) {
                    ImageRecord imageRecord = new ImageRecord();
                    imageRecord.id = imageCursor.getString(imageCursor.getColumnIndex("_id"));
                    imageRecord.path = imageCursor.getString(imageCursor.getColumnIndex("_imageData"));
                    imageRecord.imageName = imageCursor.getString(imageCursor.getColumnIndex("_image"));
                    imageRecord.driveId = imageCursor.getString(imageCursor.getColumnIndex("_drive_id"));
                    imageRecord.resourceId = imageCursor.getString(imageCursor.getColumnIndex("_resource_id"));
                    imageItems.add(imageRecord);
                }
            }
            String driveId;
            String resourceId;
            if (imageItems.size() > 0) {
                // Example: two rows of the note hold /a.jpg, and some Image row with /a.jpg has
                // drive id d1. Both rows are then written with d1 and with whatever resource id
                // getImageResourceId finds for /a.jpg.
                String imageData = imageItems.get(0).path;
                driveId = getImageDriveId(imageData);
                resourceId = getImageResourceId(imageData);
            } else {
                driveId = "";
                resourceId = "";
            }
            int imageCount = imageItems.size();
            for (int j = 0; j < imageCount; j++) {
                ContentValues cv = new ContentValues();
                cv.put("_imageData", imageItems.get(j).path);
                cv.put("_drive_id", driveId);
                cv.put("_resource_id", resourceId);
                DatabaseHelper.getDatabase().update("Image", cv, "_id = ?", new String[]{imageItems.get(j).id});
            }
            imageCursor.close();
        }
    }

    /**
     * Returns null for a null path and a blank record for an empty one. Otherwise the fields come
     * from the first Voice row with this exact path that has a drive id, or from the last row when
     * none has one. With no row at all the record stays blank and its path stays unset.
     */
    public static VoiceRecord getVoiceByPath(String voicePath) {
        VoiceRecord voiceRecord = new VoiceRecord();
        if (voicePath == null) {
            return null;
        }
        if (TextUtils.isEmpty(voicePath)) {
            return voiceRecord;
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Voice where _voicePath = ?", new String[]{voicePath});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            voiceRecord.voiceType = cursor.getInt(cursor.getColumnIndex("_voiceType"));
            voiceRecord.path = voicePath;
            voiceRecord.driveId = cursor.getString(cursor.getColumnIndex("_drive_id"));
            voiceRecord.resourceId = cursor.getString(cursor.getColumnIndex("_resource_id"));
            voiceRecord.date = cursor.getLong(cursor.getColumnIndex("_date"));
            if (!TextUtils.isEmpty(voiceRecord.driveId)) {
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return voiceRecord;
    }

    /**
     * Returns the _voiceType of the Voice row with this id, or 0 when there is none. The list
     * getters call it with the note's _home_voice value and prefix "☎" when the result is 2.
     */
    public static int getVoiceType(String voiceId) {
        int type = 0;
        if (voiceId != null && !TextUtils.isEmpty(voiceId)) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_voiceType", " from Voice where _id = ?"), new String[]{voiceId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                type = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return type;
    }

    /**
     * Every writer stores the bare file path in _voicePath.
     */
    public static List<String> getVoicePaths(String noteId) {
        List<String> voicePathList = new ArrayList<>();
        // A null id gives an empty list.
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Voice where _note_id = ?", new String[]{noteId});
            int col = cursor.getColumnIndexOrThrow("_voicePath");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                voicePathList.add(cursor.getString(col));
            }
            cursor.close();
        }
        return voicePathList;
    }

    /**
     * Deletes the note's Voice rows one by one; the files on disk are left alone, and
     * deleteVoiceFiles removes those.
     */
    public static void deleteVoices(String noteId) {
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from Voice where _note_id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DatabaseHelper.getDatabase().delete("Voice", "_id = ?", new String[]{cursor.getString(0)});
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Deletes each voice file first and only then the rows, because the paths are read from those
     * rows.
     */
    public static void deleteVoiceFiles(String noteId) {
        if (noteId != null) {
            new ArrayList<>();
            List<String> voiceList = getVoicePaths(noteId);
            int size = voiceList.size();
            for (int i = 0; i < size; i++) {
                AppUtils.deleteFileQuietly(new File(voiceList.get(i)));
            }
            deleteVoices(noteId);
        }
    }

    /**
     * Id of the Voice row with exactly this path (the last one if there are several), or -1 when
     * there is none.
     */
    public static long getVoiceId(String path) {
        long id = -1L;
        if (path != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from Voice where _voicePath = ?"), new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return id;
    }

    /**
     * True only when the to-do's _recover is 1; parseContent uses it as the checked state. A
     * missing row counts as not done.
     */
    public static boolean isTodoDone(String id) {
        boolean result = false;
        if (id != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_recover", " from ToDo where _id = ?"), new String[]{id});
            cursor.moveToFirst();
            int done = 0;
            while (!cursor.isAfterLast()) {
                done = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
            if (done == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs only when the boolean preference "could_note_key" is true. It collects the drive ids of
     * the note, its images and its voices and passes them to RestoreService.startSyncService with
     * 2 as the second argument. Because it reads the rows, it must run before deleteNote removes
     * them. The note's own drive id is added even when null or empty, but child ids only when
     * non-empty.
     */
    public static void queueCloudDeletion(Context context, String noteId) {
        if (AppUtils.getPrefBoolean(context, "could_note_key", false)) {
            ArrayList<String> checks = new ArrayList<>();
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_drive_id", " from Note where _id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                checks.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
            Cursor imageCursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_drive_id", " from Image where _note_id = ?"), new String[]{noteId});
            imageCursor.moveToFirst();
            while (!imageCursor.isAfterLast()) {
                String driveId = imageCursor.getString(0);
                if (!TextUtils.isEmpty(driveId)) {
                    checks.add(driveId);
                }
                imageCursor.moveToNext();
            }
            imageCursor.close();
            Cursor voiceCursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_drive_id", " from Voice where _note_id = ?"), new String[]{noteId});
            voiceCursor.moveToFirst();
            while (!voiceCursor.isAfterLast()) {
                String driveId = voiceCursor.getString(0);
                if (!TextUtils.isEmpty(driveId)) {
                    checks.add(driveId);
                }
                voiceCursor.moveToNext();
            }
            voiceCursor.close();
            RestoreService.startSyncService(context, 2, checks);
        }
    }

    /**
     * Deletes the note's Image rows and leaves the files on disk.
     */
    public static void deleteImages(String noteId) {
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from Image where _note_id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DatabaseHelper.getDatabase().delete("Image", "_id = ?", new String[]{cursor.getString(0)});
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Works like deleteVoiceFiles: the files listed by getImagePaths are deleted first, then the
     * rows.
     */
    public static void deleteImageFiles(String noteId) {
        if (noteId != null) {
            new ArrayList<>();
            List<String> imageList = getImagePaths(noteId);
            int size = imageList.size();
            for (int i = 0; i < size; i++) {
                AppUtils.deleteFileQuietly(new File(imageList.get(i)));
            }
            deleteImages(noteId);
        }
    }

    /**
     * Returns the text of the first item of the primary clip. The empty catch turns a missing
     * clip, missing item, missing text or any other exception into "".
     */
    public static String getClipboardText(Context context) {
        String val = "";
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
            val = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Replaces the primary clip with a plain-text clip labelled "simple text".
     */
    public static void copyToClipboard(Context context, String content) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
        ClipData clip = ClipData.newPlainText("simple text", content);
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * Gives every Note and Tag row with an empty _random_id a value, using the database handle
     * passed in rather than DatabaseHelper. Notes with ids 1 to 4 get AppUtils.appUuids[id - 1],
     * so note 3 takes index 2, and tag 1 gets the fixed value below. All other rows get a fresh
     * random UUID.
     */
    public static void fillRandomIds(SQLiteDatabase db) {
        String defaultTagRandomId = "563d2d1d-8b87-4413-ac6a-6eca1a003a4e";
        String[] noteColumns = {"_id", "_random_id"};
        Cursor cursor = db.query("Note", noteColumns, null, null, null, null, null);
        // Rows that already have a random id are left alone, so running this again changes
        // nothing.
        if (cursor.getCount() != 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (TextUtils.isEmpty(cursor.getString(1))) {
                    int recordId = cursor.getInt(0);
                    ContentValues cv = new ContentValues();
                    cv.put("_random_id", recordId <= 4 ? AppUtils.appUuids[recordId - 1] : UUID.randomUUID().toString());
                    db.update("Note", cv, AppUtils.concat("_id", "=", Integer.valueOf(recordId)), null);
                }
            }
        }
        cursor.close();
        Cursor tagCursor = db.query("Tag", noteColumns, null, null, null, null, null);
        if (tagCursor.getCount() != 0) {
            for (tagCursor.moveToFirst(); !tagCursor.isAfterLast(); tagCursor.moveToNext()) {
                if (TextUtils.isEmpty(tagCursor.getString(1))) {
                    int recordId = tagCursor.getInt(0);
                    ContentValues cv = new ContentValues();
                    cv.put("_random_id", recordId == 1 ? defaultTagRandomId : UUID.randomUUID().toString());
                    db.update("Tag", cv, AppUtils.concat("_id", "=", Integer.valueOf(recordId)), null);
                }
            }
        }
        tagCursor.close();
    }

    /**
     * Returns the note's _recover value, or 0 when the id is null or unknown. The to-do list loops
     * call it through getInstance().
     */
    public int getRecoverState(String noteId) {
        int state = 0;
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_recover", " from Note where _id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                state = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return state;
    }

    public List<TodoItem> getTodoList(int lockNotes) {
        List<TodoItem> todoList = new ArrayList<>();
        List<TodoItem> starTodoList = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("ToDo", null, null, null, null, null, AppUtils.concat("_todo_order", " DESC"));
        // Column indices are looked up once and reused for every row and by buildTodo.
        int id = cursor.getColumnIndexOrThrow("_id");
        int noteId = cursor.getColumnIndexOrThrow("_note_id");
        int content = cursor.getColumnIndexOrThrow("_todo_content");
        int recover = cursor.getColumnIndexOrThrow("_recover");
        int todoOrder = cursor.getColumnIndexOrThrow("_todo_order");
        cursor.moveToFirst();
        int showMarkLine = 0;
        while (!cursor.isAfterLast()) {
            int lockTag = getLockState(cursor.getString(noteId));
            // A to-do with no note id passes both note checks, since isConflict returns 0 and
            // getRecoverState returns 0 for null.
            if (isConflict(cursor.getString(noteId)) != 1 && getInstance().getRecoverState(cursor.getString(noteId)) == 0) {
                long newDate = getModifiedDate(cursor.getString(noteId));
                long createdDate = getCreateDate(cursor.getString(noteId));
                if (0 == cursor.getInt(recover)) {
                    // With lockNotes 0 only to-dos of notes whose lock state is 0 count. Any other
                    // value counts them all, except that the type -1 mark for done to-dos needs
                    // lockNotes to be exactly 1.
                    if (lockNotes == 0) {
                        if (0 == lockTag) {
                            if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                                starTodoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                            } else {
                                todoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                            }
                        }
                    } else if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                        starTodoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                    } else {
                        todoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                    }
                } else if (lockNotes == 0 && 0 == lockTag || lockNotes == 1) {
                    showMarkLine = 1;
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        todoList.addAll(starTodoList);
        if (showMarkLine == 1) {
            TodoItem markLine = new TodoItem();
            markLine.type = -1;
            todoList.add(markLine);
        }
        return todoList;
    }

    /**
     * Main note list. Conflict copies are dropped, and only rows with _recover 0 are kept. With
     * lockNotes 0, locked notes are left out; otherwise locked notes come first and unlocked ones
     * after, each group newest first. Fields get the display adjustments shared with the other
     * getters: image repair, a "☎" voice prefix for type 2, and preview text cut to 300
     * characters.
     */
    public List<NoteItem> getNotes(int lockNotes) {
        List<NoteItem> notes = new ArrayList<>();
        List<NoteItem> unlockedNotes = new ArrayList<>();
        List<NoteItem> lockedNotes = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("Note", null, null, null, null, null, AppUtils.concat("_date", " DESC"));
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String homeText = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            String homeAudio = cursor.getString(cursor.getColumnIndexOrThrow("_home_voice"));
            String homeImage = cursor.getString(cursor.getColumnIndexOrThrow("_home_image"));
            String homeTodo = cursor.getString(cursor.getColumnIndexOrThrow("_home_todo"));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            // An unedited note whose random id passes AppUtils.isKnownUuid gets date 0, which
            // compare places after every dated note. For example, dates 0, 500 and 200 sort as
            // 500, 200, 0.
            if (AppUtils.isKnownUuid(cursor.getString(cursor.getColumnIndexOrThrow("_random_id"))) && isDateUnchanged(noteId)) {
                modifiedTime = 0L;
            }
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            // Sync state from getNoteState: 0, 1 or 2, as worked out there.
            int upload = getNoteState(noteId);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_is_conflict")) != 1) {
                // A home image whose file is missing is replaced by the _image value stored for
                // that path. If that value is still a missing file, "image_null" is shown; an
                // empty value or a drawable reference passes through unchanged.
                if (needsImageRepair(homeImage)) {
                    homeImage = getImageName(noteId, homeImage);
                }
                String imageName = needsImageRepair(homeImage) ? "image_null" : homeImage;
                if (getVoiceType(homeAudio) == 2) {
                    homeAudio = AppUtils.concat("☎", homeAudio);
                }
                // Preview text longer than 300 characters is cut to its first 300.
                if (!TextUtils.isEmpty(homeText) && homeText.length() > 300) {
                    homeText = homeText.substring(0, 300);
                }
                NoteItem noteItem = new NoteItem(noteId, homeText, homeTodo, imageName, homeAudio, modifiedTime, recoverStatus, lockedState, 0, upload);
                if (lockNotes == 0) {
                    if (recoverStatus == 0 && lockedState == 0) {
                        notes.add(noteItem);
                    }
                } else if (recoverStatus == 0) {
                    if (lockedState == 0) {
                        unlockedNotes.add(noteItem);
                    } else {
                        lockedNotes.add(noteItem);
                    }
                }
            }
        }
        cursor.close();
        this.sortType = 0;
        if (lockNotes == 0) {
            Collections.sort(notes, this);
        } else {
            Collections.sort(lockedNotes, this);
            Collections.sort(unlockedNotes, this);
            notes.addAll(lockedNotes);
            notes.addAll(unlockedNotes);
        }
        return notes;
    }

    /**
     * Lists only locked notes that are not in the trash, newest first. The date is zeroed for
     * unedited notes with an id below 5 instead of using AppUtils.isKnownUuid, so every _id must
     * parse with Integer.parseInt.
     */
    public List<NoteItem> getLockedNotes() {
        List<NoteItem> notes = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("Note", null, null, null, null, null, AppUtils.concat("_date", " DESC"));
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            String voicePath = cursor.getString(cursor.getColumnIndexOrThrow("_home_voice"));
            String imageName = cursor.getString(cursor.getColumnIndexOrThrow("_home_image"));
            String todoContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_todo"));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            if (Integer.parseInt(noteId) < 5 && isDateUnchanged(noteId)) {
                modifiedTime = 0L;
            }
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            int noteState = getNoteState(noteId);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_is_conflict")) != 1) {
                if (needsImageRepair(imageName)) {
                    imageName = getImageName(noteId, imageName);
                }
                String homeImage = needsImageRepair(imageName) ? "image_null" : imageName;
                if (getVoiceType(voicePath) == 2) {
                    voicePath = AppUtils.concat("☎", voicePath);
                }
                if (!TextUtils.isEmpty(content) && content.length() > 300) {
                    content = content.substring(0, 300);
                }
                NoteItem noteItem = new NoteItem(noteId, content, todoContent, homeImage, voicePath, modifiedTime, recoverStatus, lockedState, 0, noteState);
                if (recoverStatus == 0 && lockedState != 0) {
                    notes.add(noteItem);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        this.sortType = 0;
        Collections.sort(notes, this);
        return notes;
    }

    /**
     * content is used as the LIKE pattern exactly as given, so callers supply any wildcards, with
     * '/' escaping a literal character (AppUtils.escapeLikePattern). A null content returns an
     * empty list.
     */
    public List<NoteItem> getNotesByHomeContent(String content, int lockNotes) {
        List<NoteItem> notes = new ArrayList<>();
        List<NoteItem> lockedNotes = new ArrayList<>();
        List<NoteItem> unlockedNotes = new ArrayList<>();
        if (content != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _home_content like ? escape '/'", new String[]{content});
            if (cursor != null) {
                // The count check is needed because the do-while reads the first row before
                // moveToNext is tested.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String homeContent = cursor.getString(cursor.getColumnIndex("_home_content"));
                        String homeVoice = cursor.getString(cursor.getColumnIndex("_home_voice"));
                        String homeImage = cursor.getString(cursor.getColumnIndex("_home_image"));
                        String homeTodo = cursor.getString(cursor.getColumnIndex("_home_todo"));
                        String noteId = cursor.getString(cursor.getColumnIndex("_id"));
                        long date = cursor.getLong(cursor.getColumnIndex("_date"));
                        // Unedited notes with a numeric id below 5 get date 0, as in
                        // getLockedNotes.
                        if (Integer.parseInt(noteId) < 5 && isDateUnchanged(noteId)) {
                            date = 0L;
                        }
                        int recoverStatus = cursor.getInt(cursor.getColumnIndex("_recover"));
                        int lockedState = cursor.getInt(cursor.getColumnIndex("key_lock_notes"));
                        int upload = getNoteState(noteId);
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("_is_conflict")) != 1) {
                            if (needsImageRepair(homeImage)) {
                                homeImage = getImageName(noteId, homeImage);
                            }
                            String imageName = needsImageRepair(homeImage) ? "image_null" : homeImage;
                            if (getVoiceType(homeVoice) == 2) {
                                homeVoice = AppUtils.concat("☎", homeVoice);
                            }
                            if (!TextUtils.isEmpty(homeContent) && homeContent.length() > 300) {
                                homeContent = homeContent.substring(0, 300);
                            }
                            NoteItem noteItem = new NoteItem(noteId, homeContent, homeTodo, imageName, homeVoice, date, recoverStatus, lockedState, upload);
                            if (lockNotes == 0) {
                                if (recoverStatus == 0 && lockedState == 0) {
                                    notes.add(noteItem);
                                }
                            } else if (recoverStatus == 0) {
                                if (lockedState == 0) {
                                    unlockedNotes.add(noteItem);
                                } else {
                                    lockedNotes.add(noteItem);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            sortType = 0;
            if (lockNotes == 0) {
                Collections.sort(notes, this);
            } else {
                Collections.sort(lockedNotes, this);
                Collections.sort(unlockedNotes, this);
                notes.addAll(lockedNotes);
                notes.addAll(unlockedNotes);
            }
        }
        return notes;
    }

    /**
     * Lists tags by descending id, each with the number of notes carrying it whose _recover is not
     * 1, formatted by formatCount so that 150 shows as "99+". With lockNotes 0 only unlocked notes
     * are counted.
     */
    public static List<TagItem> getTags(int all, int lockNotes) {
        List<TagItem> tags = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("Tag", null, null, null, null, null, AppUtils.concat("_id", " DESC"));
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String tagId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String tagName = cursor.getString(cursor.getColumnIndexOrThrow("_tag"));
                String randomId = cursor.getString(cursor.getColumnIndexOrThrow("_random_id"));
                cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
                if (lockNotes == 0) {
                    tags.add(new TagItem(tagId, tagName, formatCount(countUnlockedNotesWithTag(tagId)), randomId));
                } else {
                    tags.add(new TagItem(tagId, tagName, formatCount(countNotesWithTag(tagId)), randomId));
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return tags;
    }

    /**
     * Returns every tag whose name is not in exists, or all tags when exists is empty. Matching is
     * by tag name, not by id.
     */
    public static List<TagItem> getTagsExcluding(List<String> exists) {
        List<TagItem> tags = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("Tag", null, null, null, null, null, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String tagId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String tagName = cursor.getString(cursor.getColumnIndexOrThrow("_tag"));
            if (exists.size() > 0) {
                if (!exists.contains(tagName)) {
                    tags.add(new TagItem(2, tagName, tagId, 0, -1));
                }
            } else {
                tags.add(new TagItem(2, tagName, tagId, 0, -1));
            }
        }
        cursor.close();
        return tags;
    }

    /**
     * Notes carrying the tag that are locked and not in the trash, newest first. Unlike getNotes,
     * the image is not repaired and the text is not cut.
     */
    public List<NoteItem> getNotesByTag(long tagId) {
        List<NoteItem> notes = new ArrayList<>();
        // Tag membership is a substring match on the id wrapped in commas, so tag 7 matches
        // ",3,7," but not ",17,".
        String sql = AppUtils.concat("select * from ", "Note", " where _tag_id like '%,", Long.valueOf(tagId), ",%'");
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String noteId = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            String voiceContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_voice"));
            String imageName = cursor.getString(cursor.getColumnIndexOrThrow("_home_image"));
            String todoContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_todo"));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            if (AppUtils.isKnownUuid(cursor.getString(cursor.getColumnIndexOrThrow("_random_id"))) && isDateUnchanged(noteId)) {
                modifiedTime = 0L;
            }
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            int noteState = getNoteState(noteId);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_is_conflict")) != 1) {
                NoteItem noteItem = new NoteItem(noteId, content, todoContent, imageName, voiceContent, modifiedTime, recoverStatus, lockedState, 0, noteState);
                if (recoverStatus == 0 && lockedState != 0) {
                    notes.add(noteItem);
                }
            }
        }
        cursor.close();
        this.sortType = 0;
        Collections.sort(notes, this);
        return notes;
    }

    /**
     * Trash list: notes with _recover 1, with the same display adjustments and the same lock
     * grouping as getNotes.
     */
    public List<NoteItem> getTrashNotes(int lockNotes) {
        List<NoteItem> notes = new ArrayList<>();
        List<NoteItem> unlockedNotes = new ArrayList<>();
        List<NoteItem> lockedNotes = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("Note", null, null, null, null, null, AppUtils.concat("_date", " DESC"));
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            String voicePath = cursor.getString(cursor.getColumnIndexOrThrow("_home_voice"));
            String imageName = cursor.getString(cursor.getColumnIndexOrThrow("_home_image"));
            String todoContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_todo"));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            int noteNumber = Integer.parseInt(noteId);
            // Only notes with ids 1 to 4 get the zero date here.
            if ((noteNumber == 1 || noteNumber == 2 || noteNumber == 3 || noteNumber == 4) && isDateUnchanged(noteId)) {
                modifiedTime = 0L;
            }
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            int noteState = getNoteState(noteId);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_is_conflict")) != 1) {
                if (needsImageRepair(imageName)) {
                    imageName = getImageName(noteId, imageName);
                }
                String homeImage = needsImageRepair(imageName) ? "image_null" : imageName;
                if (getVoiceType(voicePath) == 2) {
                    voicePath = AppUtils.concat("☎", voicePath);
                }
                if (!TextUtils.isEmpty(content) && content.length() > 300) {
                    content = content.substring(0, 300);
                }
                NoteItem noteItem = new NoteItem(noteId, content, todoContent, homeImage, voicePath, modifiedTime, recoverStatus, lockedState, 0, noteState);
                if (lockNotes == 0) {
                    if (1 == recoverStatus && lockedState == 0) {
                        notes.add(noteItem);
                    }
                } else if (1 == recoverStatus) {
                    if (lockedState == 0) {
                        unlockedNotes.add(noteItem);
                    } else {
                        lockedNotes.add(noteItem);
                    }
                }
            }
        }
        cursor.close();
        this.sortType = 0;
        if (lockNotes == 0) {
            Collections.sort(notes, this);
        } else {
            Collections.sort(lockedNotes, this);
            Collections.sort(unlockedNotes, this);
            notes.addAll(lockedNotes);
            notes.addAll(unlockedNotes);
        }
        return notes;
    }

    /**
     * Voice clips for the home list, taken through a left join to their note and ordered by the
     * clip's own _date, newest first. The WHERE on the note's columns drops clips with no note,
     * clips of trashed notes and, for lockNotes 0, clips of locked notes. The date stored in each
     * record is the note's _date, since only b._date is selected.
     */
    public List<VoiceRecord> getHomeVoices(int lockNotes) {
        List<VoiceRecord> amrList = new ArrayList<>();
        String sql = lockNotes == 0
                ? "select b._home_content,b._recover,b._date,b.key_lock_notes,a._note_id,a._voicePath from Voice as a left join Note as b on a._note_id=b._id where b._recover=0 and b.key_lock_notes=0 order by a._date DESC"
                : "select b._home_content,b._recover,b.key_lock_notes,b._date,a._note_id,a._voicePath from Voice as a left join Note as b on a._note_id=b._id where b._recover=0 order by a._date DESC";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_note_id"));
            String voiceContent = cursor.getString(cursor.getColumnIndexOrThrow("_voicePath"));
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            // Conflict copies are skipped. Both branches add the same record, because the SQL has
            // already filtered by lock state.
            if (isConflict(noteId) != 1) {
                if (lockNotes == 0 && recoverStatus == 0) {
                    amrList.add(new VoiceRecord(noteId, voiceContent, AppUtils.formatDuration(AppUtils.getAudioDuration(voiceContent)), date, recoverStatus, lockedState));
                } else if (recoverStatus == 0) {
                    amrList.add(new VoiceRecord(noteId, voiceContent, AppUtils.formatDuration(AppUtils.getAudioDuration(voiceContent)), date, recoverStatus, lockedState));
                }
            }
        }
        cursor.close();
        return amrList;
    }

    /**
     * Images for the home list, filtered like getHomeVoices. Each record shows the first line of
     * its note's preview text and the note's _date. Images with id up to 5 whose note is unedited
     * are moved to the end.
     */
    public List<ImageRecord> getHomeImages(int lockNotes) {
        List<ImageRecord> images = new ArrayList<>();
        List<ImageRecord> starImages = new ArrayList<>();
        String sql = lockNotes == 0
                ? "select b._home_content,b._date,b._recover,b.key_lock_notes,a._id,a._note_id,a._image,a._imageData from Image as a left join Note as b on a._note_id=b._id where b._recover=0 and b.key_lock_notes=0 order by a._date DESC"
                : "select b._home_content,b._date,b._recover,b.key_lock_notes,a._id,a._note_id,a._image,a._imageData from Image as a left join Note as b on a._note_id=b._id where b._recover=0 order by a._date DESC";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String homeContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            String imageData = cursor.getString(cursor.getColumnIndexOrThrow("_imageData"));
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_note_id"));
            String imageId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            if (isConflict(noteId) != 1) {
                if (needsImageRepair(imageData)) {
                    imageData = getImageName(noteId, imageData);
                }
                String homeImage = needsImageRepair(imageData) ? "image_null" : imageData;
                // Cuts at the first newline, so "Title\nBody" gives "Title". A text that starts
                // with a newline (index 0) is kept whole.
                int index = homeContent.indexOf("\n");
                if (index > 0) {
                    homeContent = homeContent.substring(0, index);
                }
                long modifiedDate = getModifiedDate(noteId);
                long createDate = getCreateDate(noteId);
                ImageRecord imageRecord = new ImageRecord(imageId, noteId, homeContent, homeImage, recoverStatus, date, lockedState);
                if (lockNotes == 0 && recoverStatus == 0) {
                    if (Integer.parseInt(imageId) <= 5 && modifiedDate == createDate) {
                        starImages.add(imageRecord);
                    } else {
                        images.add(imageRecord);
                    }
                } else if (recoverStatus == 0) {
                    if (Integer.parseInt(imageId) <= 5 && modifiedDate == createDate) {
                        starImages.add(imageRecord);
                    } else {
                        images.add(imageRecord);
                    }
                }
            }
        }
        cursor.close();
        images.addAll(starImages);
        return images;
    }

    /**
     * Tag-scoped version of getTodoList, using the same comma-wrapped match. With lockNotes 0,
     * open to-dos of locked notes are skipped. The list, including the type -1 mark, is built only
     * when the query returns rows.
     */
    public List<TodoItem> getTodosByTag(long tagId, int lockNotes) {
        List<TodoItem> todoList = new ArrayList<>();
        List<TodoItem> starTodoList = new ArrayList<>();
        String sql = AppUtils.concat("select * from ToDo where _note_id in (select _id from ", "Note", " where _tag_id like '%,", Long.valueOf(tagId), ",%') order by ", AppUtils.concat("_todo_order", " DESC"));
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        int noteId = cursor.getColumnIndexOrThrow("_note_id");
        int id = cursor.getColumnIndexOrThrow("_id");
        int content = cursor.getColumnIndexOrThrow("_todo_content");
        int recover = cursor.getColumnIndexOrThrow("_recover");
        int todoOrder = cursor.getColumnIndexOrThrow("_todo_order");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int showMarkLine = 0;
            while (!cursor.isAfterLast()) {
                String todoNoteId = cursor.getString(noteId);
                int lockTag = getLockState(todoNoteId);
                long newDate = getModifiedDate(todoNoteId);
                long createdDate = getCreateDate(todoNoteId);
                if (isConflict(todoNoteId) != 1 && getInstance().getRecoverState(todoNoteId) == 0) {
                    if (cursor.getInt(recover) == 0) {
                        if (lockNotes == 0 && lockTag == 0) {
                            if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                                starTodoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                            } else {
                                todoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                            }
                        } else if (lockNotes != 0 && cursor.getInt(id) <= 5 && newDate == createdDate) {
                            starTodoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                        } else if (lockNotes != 0) {
                            todoList.add(buildTodo(cursor, id, noteId, content, recover, todoOrder));
                        }
                    } else if (lockNotes == 0 && 0 == lockTag || lockNotes == 1) {
                        showMarkLine = 1;
                    }
                }
                cursor.moveToNext();
            }
            todoList.addAll(starTodoList);
            if (showMarkLine == 1) {
                TodoItem markLine = new TodoItem();
                markLine.type = -1;
                todoList.add(markLine);
            }
        }
        cursor.close();
        return todoList;
    }

    /**
     * Voices of notes carrying the tag, newest clip first; each record carries the note's _date
     * and lock state. lockNotes 0 keeps only unlocked notes not in the trash, and any other value
     * keeps every note not in the trash.
     */
    public List<VoiceRecord> getVoicesByTag(long tagId, int lockNotes) {
        List<VoiceRecord> amrList = new ArrayList<>();
        String sql = AppUtils.concat("select * from Voice where _note_id in (select _id from ", "Note", " where _tag_id like '%,", Long.valueOf(tagId), ",%') order by _date DESC");
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_note_id"));
            String voice = cursor.getString(cursor.getColumnIndexOrThrow("_voicePath"));
            if (isConflict(noteId) != 1) {
                int recoverStatus = getRecoverState(noteId);
                long newDate = getModifiedDate(noteId);
                int lockedState = getLockState(noteId);
                if (lockNotes == 0) {
                    if (recoverStatus == 0 && lockedState == 0) {
                        amrList.add(new VoiceRecord(noteId, voice, AppUtils.formatDuration(AppUtils.getAudioDuration(voice)), newDate, recoverStatus, lockedState));
                    }
                } else if (recoverStatus == 0) {
                    amrList.add(new VoiceRecord(noteId, voice, AppUtils.formatDuration(AppUtils.getAudioDuration(voice)), newDate, recoverStatus, lockedState));
                }
            }
        }
        cursor.close();
        return amrList;
    }

    /**
     * Tag-scoped version of getNotes with the same filtering and grouping, but without the image
     * repair, voice prefix or text cut.
     */
    public List<NoteItem> getNotesByTagSorted(long tagId, int lockNotes) {
        List<NoteItem> notes = new ArrayList<>();
        List<NoteItem> lockedNotes = new ArrayList<>();
        List<NoteItem> unlockedNotes = new ArrayList<>();
        String sql = AppUtils.concat("select * from ", "Note", " where _tag_id like '%,", Long.valueOf(tagId), ",%'");
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String noteId = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            String voiceContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_voice"));
            String imageName = cursor.getString(cursor.getColumnIndexOrThrow("_home_image"));
            String todoContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_todo"));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            if (AppUtils.isKnownUuid(cursor.getString(cursor.getColumnIndexOrThrow("_random_id"))) && isDateUnchanged(noteId)) {
                modifiedTime = 0L;
            }
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            int noteState = getNoteState(noteId);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_is_conflict")) != 1) {
                NoteItem noteItem = new NoteItem(noteId, content, todoContent, imageName, voiceContent, modifiedTime, recoverStatus, lockedState, 0, noteState);
                if (lockNotes == 0) {
                    if (recoverStatus == 0 && lockedState == 0) {
                        notes.add(noteItem);
                    }
                } else if (recoverStatus == 0) {
                    if (lockedState == 0) {
                        unlockedNotes.add(noteItem);
                    } else {
                        lockedNotes.add(noteItem);
                    }
                }
            }
        }
        cursor.close();
        this.sortType = 0;
        if (lockNotes == 0) {
            Collections.sort(notes, this);
        } else {
            Collections.sort(lockedNotes, this);
            Collections.sort(unlockedNotes, this);
            notes.addAll(lockedNotes);
            notes.addAll(unlockedNotes);
        }
        return notes;
    }

    /**
     * Images of notes carrying the tag, newest first. Each record is labelled with the note's full
     * preview text and its _date, and missing files are repaired as in getNotes.
     */
    public List<ImageRecord> getImagesByTag(long tagId, int lockNotes) {
        List<ImageRecord> images = new ArrayList<>();
        String sql = AppUtils.concat("select * from Image where _note_id in (select _id from ", "Note", " where _tag_id like '%,", Long.valueOf(tagId), ",%') order by _date DESC");
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String imageData = cursor.getString(cursor.getColumnIndexOrThrow("_imageData"));
            String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_note_id"));
            String imageId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            int recoverStatus = getRecoverState(noteId);
            long newDate = getModifiedDate(noteId);
            int lockedState = getLockState(noteId);
            if (isConflict(noteId) != 1) {
                String homeContent = getHomeContent(noteId);
                if (needsImageRepair(imageData)) {
                    imageData = getImageName(noteId, imageData);
                }
                String homeImage = needsImageRepair(imageData) ? "image_null" : imageData;
                ImageRecord image = new ImageRecord(imageId, noteId, homeContent, homeImage, recoverStatus, newDate, lockedState);
                if (lockNotes == 0) {
                    if (recoverStatus == 0 && lockedState == 0) {
                        images.add(image);
                    }
                } else if (recoverStatus == 0) {
                    images.add(image);
                }
            }
        }
        cursor.close();
        return images;
    }

    /**
     * Returns to-dos as string maps: open (_recover 0) to-dos of notes whose lock state is 0,
     * highest order first. Conflict copies and trashed notes are not checked here, and _tag is
     * always "0".
     */
    public List<Map<String, String>> getTodoMaps() {
        List<Map<String, String>> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("ToDo", null, null, null, null, null, AppUtils.concat("_todo_order", " DESC"));
        int id = cursor.getColumnIndexOrThrow("_id");
        int noteId = cursor.getColumnIndexOrThrow("_note_id");
        int content = cursor.getColumnIndexOrThrow("_todo_content");
        int recover = cursor.getColumnIndexOrThrow("_recover");
        int todoOrder = cursor.getColumnIndexOrThrow("_todo_order");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int lockState = getLockState(cursor.getString(noteId));
            if (0 == cursor.getInt(recover) && 0 == lockState) {
                Map<String, String> map = new HashMap<>();
                map.put("_id", String.valueOf(cursor.getInt(id)));
                map.put("_note_id", cursor.getString(noteId));
                map.put("_todo_content", cursor.getString(content));
                map.put("key_lock_notes", String.valueOf(getLockState(cursor.getString(noteId))));
                map.put("_recover", cursor.getString(recover));
                map.put("_todo_order", cursor.getString(todoOrder));
                map.put("_tag", "0");
                list.add(map);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Routes an item by its _recover value: 0 goes to pending, any other value to done.
     */
    public void addTodoToList(int recoverState, List<TodoItem> pending, List<TodoItem> done, TodoItem item) {
        if (recoverState == 0) {
            pending.add(item);
        } else {
            done.add(item);
        }
    }

    /**
     * Like getTodoList, but keeps done to-dos as rows instead of a mark. The final order is open
     * to-dos, open star to-dos (id up to 5 on an unedited note), done to-dos, then done star
     * to-dos, each group in descending _todo_order.
     */
    public List<TodoItem> getTodoListSorted(int lockNotes) {
        ArrayList<TodoItem> todoList = new ArrayList<>();
        ArrayList<TodoItem> starTodoList = new ArrayList<>();
        ArrayList<TodoItem> doneList = new ArrayList<>();
        ArrayList<TodoItem> starDoneList = new ArrayList<>();
        List<TodoItem> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("ToDo", null, null, null, null, null, AppUtils.concat("_todo_order", " DESC"));
        int id = cursor.getColumnIndexOrThrow("_id");
        int noteId = cursor.getColumnIndexOrThrow("_note_id");
        int content = cursor.getColumnIndexOrThrow("_todo_content");
        int recover = cursor.getColumnIndexOrThrow("_recover");
        int todoOrder = cursor.getColumnIndexOrThrow("_todo_order");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int recoverState = cursor.getInt(recover);
            if (isConflict(cursor.getString(noteId)) != 1 && getInstance().getRecoverState(cursor.getString(noteId)) == 0) {
                long newDate = getModifiedDate(cursor.getString(noteId));
                long createdDate = getCreateDate(cursor.getString(noteId));
                TodoItem todo = buildTodo(cursor, id, noteId, content, recover, todoOrder);
                if (lockNotes == 0) {
                    if (getLockState(cursor.getString(noteId)) == 0) {
                        if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                            addTodoToList(recoverState, starTodoList, starDoneList, todo);
                        } else {
                            addTodoToList(recoverState, todoList, doneList, todo);
                        }
                    }
                } else if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                    addTodoToList(recoverState, starTodoList, starDoneList, todo);
                } else {
                    addTodoToList(recoverState, todoList, doneList, todo);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        list.addAll(todoList);
        list.addAll(starTodoList);
        list.addAll(doneList);
        list.addAll(starDoneList);
        return list;
    }

    /**
     * Tag-scoped version of getTodoListSorted; a query with no rows returns an empty list.
     */
    public List<TodoItem> getTodosByTagSorted(long tagId, int lockNotes) {
        ArrayList<TodoItem> todoList = new ArrayList<>();
        ArrayList<TodoItem> starTodoList = new ArrayList<>();
        ArrayList<TodoItem> doneList = new ArrayList<>();
        ArrayList<TodoItem> starDoneList = new ArrayList<>();
        List<TodoItem> list = new ArrayList<>();
        String sql = AppUtils.concat("select * from ToDo where _note_id in (select _id from ", "Note", " where _tag_id like '%,", Long.valueOf(tagId), ",%') order by ", AppUtils.concat("_todo_order", " DESC"));
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
        int noteId = cursor.getColumnIndexOrThrow("_note_id");
        int id = cursor.getColumnIndexOrThrow("_id");
        int content = cursor.getColumnIndexOrThrow("_todo_content");
        int recover = cursor.getColumnIndexOrThrow("_recover");
        int todoOrder = cursor.getColumnIndexOrThrow("_todo_order");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String todoNoteId = cursor.getString(noteId);
                if (isConflict(todoNoteId) != 1 && getInstance().getRecoverState(todoNoteId) == 0) {
                    long newDate = getModifiedDate(todoNoteId);
                    long createdDate = getCreateDate(todoNoteId);
                    int recoverState = cursor.getInt(recover);
                    TodoItem todo = buildTodo(cursor, id, noteId, content, recover, todoOrder);
                    if (lockNotes == 0) {
                        if (getLockState(cursor.getString(noteId)) == 0) {
                            if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                                addTodoToList(recoverState, starTodoList, starDoneList, todo);
                            } else {
                                addTodoToList(recoverState, todoList, doneList, todo);
                            }
                        }
                    } else if (cursor.getInt(id) <= 5 && newDate == createdDate) {
                        addTodoToList(recoverState, starTodoList, starDoneList, todo);
                    } else {
                        addTodoToList(recoverState, todoList, doneList, todo);
                    }
                }
                cursor.moveToNext();
            }
            list.addAll(todoList);
            list.addAll(starTodoList);
            list.addAll(doneList);
            list.addAll(starDoneList);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the note's _home_content, or "" when noteId is null or unknown. getContent below
     * returns the raw token text in the same way.
     */
    public String getHomeContent(String noteId) {
        String content = "";
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_home_content", " from Note where _id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                content = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return content;
    }

    public String getContent(String noteId) {
        String content = "";
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_content", " from Note where _id = ?"), new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                content = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return content;
    }

    /**
     * Orders by descending date for the type that sortType selects. compare(a dated 5, b dated 9)
     * returns Long.compare(9, 5) = 1, so b comes first. Items of a type other than the one
     * sortType expects throw ClassCastException.
     */
    @Override
    public int compare(Object o, Object o1) {
        int result = 1;
        if (sortType == 0) {
            NoteItem first = (NoteItem) o;
            result = Long.compare(((NoteItem) o1).date, first.date);
        } else if (sortType == 1) {
            ImageRecord first = (ImageRecord) o;
            result = Long.compare(((ImageRecord) o1).date, first.date);
        } else {
            VoiceRecord first = (VoiceRecord) o;
            result = Long.compare(((VoiceRecord) o1).date, first.date);
        }
        return result;
    }

    /**
     * True for a non-empty value that is not an "R" drawable reference and whose file
     * AppUtils.fileExists does not find; the getters then look such values up again with
     * getImageName.
     */
    public static boolean needsImageRepair(String image) {
        return !TextUtils.isEmpty(image) && !image.startsWith("R") && !AppUtils.fileExists(image);
    }

    /**
     * Returns the _image value of the note's image whose _imageData equals imagePath. If several
     * rows match the last wins, and the result is "" when none matches or noteId is null.
     */
    public static String getImageName(String noteId, String imagePath) {
        String imageName = "";
        if (noteId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Image where _note_id = ?", new String[]{noteId});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String tempPath = cursor.getString(cursor.getColumnIndex("_imageData"));
                if (!TextUtils.isEmpty(tempPath) && tempPath.equals(imagePath)) {
                    imageName = cursor.getString(cursor.getColumnIndex("_image"));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return imageName;
    }

    /**
     * Id of the Image row with exactly this path (the last if there are several), or -1 when there
     * is none.
     */
    public static long getImageId(String path) {
        long id = -1L;
        if (path != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from Image where _imageData = ?"), new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return id;
    }

    /**
     * The _image value for a path, taken from the last match, or "" when there is none.
     */
    public static String getImageNameByData(String path) {
        String imageName = "";
        if (path != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_image", " from Image where _imageData = ?"), new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                imageName = cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return imageName;
    }

    /**
     * Returns null for null input. A value ending in .jpg or starting with "R" is treated as a
     * path and any other value as a row id. With no matching row a blank record comes back, and
     * with several rows the last row's fields remain.
     */
    public static ImageRecord getImage(String val) {
        if (val == null) {
            return null;
        }
        ImageRecord imageRecord = new ImageRecord();
        Cursor cursor = (!val.endsWith(".jpg") && !val.startsWith("R")) ? DatabaseHelper.getDatabase().rawQuery("select * from Image where _id = ?", new String[]{val}) : DatabaseHelper.getDatabase().rawQuery("select * from Image where _imageData = ?", new String[]{val});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            imageRecord.path = cursor.getString(cursor.getColumnIndex("_imageData"));
            imageRecord.imageName = cursor.getString(cursor.getColumnIndex("_image"));
            imageRecord.noteId = cursor.getString(cursor.getColumnIndex("_note_id"));
            imageRecord.driveId = cursor.getString(cursor.getColumnIndex("_drive_id"));
            imageRecord.width = cursor.getInt(cursor.getColumnIndex("_width"));
            imageRecord.height = cursor.getInt(cursor.getColumnIndex("_height"));
            imageRecord.date = cursor.getLong(cursor.getColumnIndex("_date"));
            cursor.moveToNext();
        }
        cursor.close();
        return imageRecord;
    }

    /**
     * Same lookup as getImage, for voices: a value ending in .amr is a path and any other value a
     * row id.
     */
    public static VoiceRecord getVoice(String val) {
        if (val == null) {
            return null;
        }
        VoiceRecord voiceRecord = new VoiceRecord();
        Cursor cursor = val.endsWith(".amr") ? DatabaseHelper.getDatabase().rawQuery("select * from Voice where _voicePath = ?", new String[]{val}) : DatabaseHelper.getDatabase().rawQuery("select * from Voice where _id = ?", new String[]{val});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            voiceRecord.id = cursor.getString(cursor.getColumnIndex("_id"));
            voiceRecord.path = cursor.getString(cursor.getColumnIndex("_voicePath"));
            voiceRecord.noteId = cursor.getString(cursor.getColumnIndex("_note_id"));
            voiceRecord.driveId = cursor.getString(cursor.getColumnIndex("_drive_id"));
            voiceRecord.date = cursor.getLong(cursor.getColumnIndex("_date"));
            voiceRecord.voiceType = cursor.getInt(cursor.getColumnIndex("_voiceType"));
            cursor.moveToNext();
        }
        cursor.close();
        return voiceRecord;
    }

    /**
     * _imageData of the first row with this _image value; getImageByImageData below does the
     * reverse lookup. Empty input gives "".
     */
    public static String getImageDataByImage(String image) {
        String imageData = "";
        if (!TextUtils.isEmpty(image)) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_imageData", " from Image where _image = ?"), new String[]{image});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                imageData = cursor.getString(0);
            }
            cursor.close();
        }
        return imageData;
    }

    public static String getImageByImageData(String imageData) {
        String image = "";
        if (!TextUtils.isEmpty(imageData)) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_image", " from Image where _imageData = ?"), new String[]{imageData});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                image = cursor.getString(0);
            }
            cursor.close();
        }
        return image;
    }

    /**
     * Returns 1 when some Image row has exactly this path, and -1 when none does or the path is
     * empty. deleteOrphanFiles deletes the files that get -1.
     */
    public static int getImageFileState(String filePath) {
        int state = 1;
        if (!TextUtils.isEmpty(filePath)) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Image where _imageData = ?", new String[]{filePath});
            if (cursor.getCount() <= 0) {
                state = -1;
            }
            cursor.close();
        } else {
            state = -1;
        }
        return state;
    }

    /**
     * True when a Tag row with this id exists; null gives false.
     */
    public static boolean hasTag(String id) {
        boolean result = false;
        if (id != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Tag where _id = ?", new String[]{id});
            int count = cursor.getCount();
            cursor.close();
            result = count > 0;
        }
        return result;
    }

    /**
     * Tag name by id, or "" when the id is null or missing.
     */
    public static String getTagName(String id) {
        String tagName = "";
        if (id == null) {
            return "";
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Tag where _id = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            tagName = cursor.getString(cursor.getColumnIndex("_tag"));
        }
        cursor.close();
        return tagName;
    }

    /**
     * Returns a TagItem with only randomId filled from the row, left unset when the id is unknown;
     * a null id gives null.
     */
    public static TagItem getTagWithRandomId(String id) {
        if (id == null) {
            return null;
        }
        TagItem tagItem = new TagItem();
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Tag where _id = ?", new String[]{id});
        if (cursor.moveToFirst()) {
            tagItem.randomId = cursor.getString(cursor.getColumnIndex("_random_id"));
        }
        cursor.close();
        return tagItem;
    }

    /**
     * Tag id for a random id matched with LIKE, from the first row only, or "" when none matches.
     */
    public static String getTagId(String randomId) {
        String tagId = "";
        if (randomId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "_id", " from ", "Tag", " where ", "_random_id", " like ?"), new String[]{randomId});
            if (cursor.moveToFirst()) {
                tagId = cursor.getString(0);
            }
            cursor.close();
        }
        return tagId;
    }

    /**
     * Returns 1 when some Voice row has exactly this path, otherwise -1, including for null.
     */
    public static int getVoiceFileState(String path) {
        int state = -1;
        if (path != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Voice where _voicePath = ?", new String[]{path});
            state = cursor.getCount() <= 0 ? -1 : 1;
            cursor.close();
        }
        return state;
    }

    /**
     * Lock value of the note: 0 for a null id, -1 when no note has the id, otherwise the last
     * matching row's key_lock_notes. A -1 fails the == 0 checks, so to-dos of a missing note are
     * hidden from the unlocked lists.
     */
    public static int getLockState(String id) {
        int lockState = -1;
        if (id == null) {
            return 0;
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(AppUtils.concat("select ", "key_lock_notes", " from Note where _id = ?"), new String[]{id});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            lockState = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return lockState;
    }

    public static TodoItem getTodo(String todoId) {
        TodoItem todoItem = new TodoItem();
        if (todoId != null) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from ToDo where _id = ?", new String[]{todoId});
            if (cursor.moveToFirst()) {
                todoItem.content = cursor.getString(cursor.getColumnIndexOrThrow("_todo_content"));
                todoItem.order = cursor.getString(cursor.getColumnIndexOrThrow("_todo_order"));
                todoItem.noteId = cursor.getString(cursor.getColumnIndexOrThrow("_note_id"));
                todoItem.type = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
                todoItem.id = todoId;
            }
            cursor.close();
        }
        return todoItem;
    }

    /**
     * Text of the to-do, or "" when the id is null or missing; parseContent uses it for to-do
     * tokens.
     */
    public static String getTodoContent(String todoId) {
        String result = "";
        if (todoId == null) {
            return "";
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from ToDo where _id = ?", new String[]{todoId});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow("_todo_content"));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public TodoItem buildTodo(Cursor cursor, int id, int noteId, int content, int recover, int todoOrder) {
        TodoItem todo = new TodoItem();
        todo.id = String.valueOf(cursor.getInt(id));
        todo.noteId = cursor.getString(noteId);
        todo.content = cursor.getString(content);
        todo.lock = String.valueOf(getLockState(cursor.getString(noteId)));
        todo.type = cursor.getInt(recover);
        todo.order = cursor.getString(todoOrder);
        return todo;
    }

    /**
     * Returns seven fixed entries with negative ids in a fixed order; only the second one has a
     * name, "_recover".
     */
    public static List<TagItem> getDefaultTags() {
        List<TagItem> tags = new ArrayList<>();
        tags.add(new TagItem(String.valueOf(-7L), "", ""));
        tags.add(new TagItem(String.valueOf(-2L), "_recover", ""));
        tags.add(new TagItem(String.valueOf(-4L), "", ""));
        tags.add(new TagItem(String.valueOf(-3L), "", ""));
        tags.add(new TagItem(String.valueOf(-8L), "", ""));
        tags.add(new TagItem(String.valueOf(-6L), "", ""));
        tags.add(new TagItem(String.valueOf(-5L), "", ""));
        return tags;
    }

    /**
     * Builds a preview NoteItem from token text. The database is read only for voice ids. Text and
     * to-do lines are joined by appendLine, the last to-do becomes homeTodo and the first
     * non-blank image becomes homeImage. The date is -1, and the remaining numeric fields are
     * fixed values.
     */
    public static NoteItem parseNote(String noteId, String note) {
        String home = "";
        String homeImage = "";
        String homeTodo = "";
        List<NoteRow> audioList = new ArrayList<>();
        Pattern pattern = Pattern.compile("<[^>]+>");
        Matcher matcher = pattern.matcher(note);
        boolean isFirstImage = false;
        while (matcher.find()) {
            String group = matcher.group().substring(1, matcher.group().length() - 1);
            int pos = group.indexOf(",");
            if (pos >= 0 && pos <= group.length() - 1) {
                String tag = group.substring(0, pos);
                String content = group.substring(pos + 1);
                NoteRow row = new NoteRow();
                if ("_content".equals(tag)) {
                    home = appendLine(home, content);
                } else if ("_voice".equals(tag)) {
                    row.type = 3;
                    row.content = content;
                    row.id = getVoiceId(content);
                    row.duration = AppUtils.formatDuration(AppUtils.getAudioDuration(content));
                    audioList.add(row);
                } else if ("_todo".equals(tag)) {
                    home = appendLine(home, content);
                    homeTodo = content;
                } else if ("_image".equals(tag) && !TextUtils.isEmpty(AppUtils.stripWhitespace(content)) && !isFirstImage) {
                    isFirstImage = true;
                    homeImage = content;
                }
            }
        }
        return new NoteItem(noteId, home, homeTodo, homeImage, null, -1L, -1, 0, 0, 0);
    }

    /**
     * Counts notes carrying the tag whose _recover is not 1. The id is bound into a LIKE
     * parameter, so "%,7,%" matches ",3,7,".
     */
    public static int countNotesWithTag(String tagId) {
        int count = 0;
        if (tagId != null) {
            String sql = AppUtils.concat("SELECT * FROM [Note] WHERE _tag_id LIKE ? AND ", "_recover", "<>", Integer.valueOf(1));
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{AppUtils.concat("%,", tagId, ",%")});
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            cursor.close();
        }
        return count;
    }

    /**
     * The same count, limited to notes with key_lock_notes 0.
     */
    public static int countUnlockedNotesWithTag(String tagId) {
        int count = 0;
        if (tagId != null) {
            String sql = AppUtils.concat("SELECT * FROM [Note] WHERE _tag_id LIKE ? AND ", "_recover", "<>", Integer.valueOf(1), " AND ", "key_lock_notes", "=0");
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{AppUtils.concat("%,", tagId, ",%")});
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Maps each syncable note's random id to {_upload_date, _date}. Conflict copies and notes
     * without a random id are left out, as are unedited notes passing AppUtils.isKnownUuid. Rows
     * arrive in ascending _date, so when two notes share a random id, the later-dated note's entry
     * is the one kept.
     */
    public static HashMap<String, Long[]> getSyncInfoMap() {
        HashMap<String, Long[]> infoMap = new HashMap<>();
        String selection = AppUtils.concat("length(", "_random_id", ")>0 and (", "_is_conflict", "<>1 or ", "_is_conflict", " is null)");
        String[] columns = {"_random_id", "_id", "_upload_date", "_date", "_create_date"};
        Cursor cursor = DatabaseHelper.getDatabase().query("Note", columns, selection, null, null, null, "_date");
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long uploadDate = cursor.getLong(2);
                long date = cursor.getLong(3);
                long createDate = cursor.getLong(4);
                if (!AppUtils.isKnownUuid(cursor.getString(0)) || createDate != date) {
                    infoMap.put(cursor.getString(0), new Long[]{Long.valueOf(uploadDate), Long.valueOf(date)});
                }
            }
            cursor.close();
        }
        return infoMap;
    }

    /**
     * Sync state: 0 when _upload_date equals _date, 1 when they differ, and 2 when the random id
     * is shared by several notes. An unedited note passing AppUtils.isKnownUuid always reports 0,
     * and so does an unknown id.
     */
    public static int getNoteState(String noteId) {
        String randomId = "";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{noteId});
        int result;
        if (cursor.moveToFirst()) {
            randomId = cursor.getString(cursor.getColumnIndex("_random_id"));
            result = cursor.getLong(cursor.getColumnIndex("_upload_date")) == cursor.getLong(cursor.getColumnIndex("_date")) ? 0 : 1;
        } else {
            result = 0;
        }
        cursor.close();
        if (!TextUtils.isEmpty(randomId)) {
            Cursor idCursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _random_id = ?", new String[]{randomId});
            if (idCursor.getCount() > 1) {
                result = 2;
            }
            idCursor.close();
        }
        return AppUtils.isKnownUuid(randomId) && isDateUnchanged(noteId) ? 0 : result;
    }

    /**
     * Count as text, capped for display: 99 stays "99", and 100 or more becomes "99+".
     */
    public static String formatCount(int count) {
        String result = String.valueOf(count);
        return count >= 100 ? "99+" : result;
    }

    /**
     * Returns 1 when a Tag row with this id exists, and -1 when it does not or the id is -1.
     */
    public static int checkTagExists(long tagId) {
        int result = 1;
        if (tagId != -1L) {
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Tag where _id = ?", new String[]{String.valueOf(tagId)});
            if (cursor.getCount() == 0) {
                result = -1;
            }
            cursor.close();
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Sets _date to now on every note carrying the tag, which also makes _date differ from
     * _upload_date as getNoteState sees it.
     */
    public static void touchNotesOfTag(TagItem tag) {
        ContentValues cv = new ContentValues();
        cv.put("_date", AppUtils.currentTimeSeconds());
        DatabaseHelper.getDatabase().update("Note", cv, AppUtils.concat("_tag_id", " like ?"), new String[]{AppUtils.concat("%,", tag.id, ",%")});
    }

    /**
     * Removes the tag id from every note's comma-wrapped _tag_id list, then deletes the Tag row.
     */
    public static void deleteTag(String tagId) {
        if (tagId != null) {
            String sql = "SELECT * FROM [Note] WHERE _tag_id LIKE ?";
            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{AppUtils.concat("%,", tagId, ",%")});
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String noteId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String val = cursor.getString(cursor.getColumnIndexOrThrow("_tag_id"));
                // position of the comma in front of the tag id
                int pos = val.indexOf(AppUtils.concat(",", tagId, ","));
                // Keeps everything before that comma and resumes at the comma after the id.
                // Removing 3 turns ",3,7," into ",7,", and turns ",3," into ",", which the next
                // check changes to an empty list.
                String value = AppUtils.concat(val.substring(0, pos), val.substring(pos + tagId.length() + 1, val.length()));
                if (value.equals(",")) {
                    value = "";
                }
                ContentValues cv = new ContentValues();
                cv.put("_tag_id", value);
                DatabaseHelper.getDatabase().update("Note", cv, "_id = ?", new String[]{noteId});
            }
            DatabaseHelper.getDatabase().delete("Tag", "_id = ?", new String[]{tagId});
            cursor.close();
        }
    }

    /**
     * Changes a tag's state when a note leaves or returns. The tag counts as in use while some
     * note other than noteId with _recover 0 still carries it. If it is not in use, type 0 sets
     * the tag's _recover to 1 and type 1 deletes the tag.
     */
    public static void updateTagState(String tagId, int noteId, int type) {
        boolean inUse = false;
        String sql = "SELECT * FROM [Note] WHERE _tag_id LIKE ?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{AppUtils.concat("%,", tagId, ",%")});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // _id is compared as an int with noteId, so the note being changed never keeps the tag
            // in use by itself.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_recover")) == 0 && cursor.getInt(cursor.getColumnIndexOrThrow("_id")) != noteId) {
                inUse = true;
            }
        }
        if (!inUse) {
            if (type == 0) {
                ContentValues cv = new ContentValues();
                cv.put("_recover", Integer.valueOf(1));
                DatabaseHelper.getDatabase().update("Tag", cv, "_id = ?", new String[]{tagId});
            } else if (1 == type) {
                DatabaseHelper.getDatabase().delete("Tag", "_id = ?", new String[]{tagId});
            }
        }
        // Type 2 sets the tag's _recover back to 0 whether or not it is in use.
        if (2 == type) {
            ContentValues cv = new ContentValues();
            cv.put("_recover", Integer.valueOf(0));
            DatabaseHelper.getDatabase().update("Tag", cv, "_id = ?", new String[]{tagId});
        }
        cursor.close();
    }

    /**
     * Deletes the note row first, then its images and voices (files and rows) and its to-dos. The
     * children are found by _note_id, so deleting the note row first does not hide them.
     */
    public static void deleteNote(String id) {
        DatabaseHelper.getDatabase().delete("Note", "_id = ?", new String[]{id});
        deleteImageFiles(id);
        deleteVoiceFiles(id);
        deleteTodos(id);
    }

    /**
     * All tags keyed by random id; the name and random id are kept and the count is left empty.
     */
    public static Map<String, TagItem> getTagMap() {
        Map<String, TagItem> tagMap = new HashMap<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("Tag", null, null, null, null, null, AppUtils.concat("_random_id", " DESC"));
        if (cursor.getCount() != 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String tagId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String tagName = cursor.getString(cursor.getColumnIndexOrThrow("_tag"));
                String tagRandomId = cursor.getString(cursor.getColumnIndexOrThrow("_random_id"));
                tagMap.put(tagRandomId, new TagItem(tagId, tagName, "", tagRandomId));
            }
        }
        cursor.close();
        return tagMap;
    }

    /**
     * Re-keys the tag items by name. When two tags share a name only one survives, depending on
     * the map's iteration order. Null or empty input gives an empty map.
     */
    public static final Map<String, TagItem> copyTagMap(Map<String, TagItem> tagMap) {
        Map<String, TagItem> result = new HashMap<>();
        if (tagMap != null && !tagMap.isEmpty()) {
            for (TagItem tag : tagMap.values()) {
                result.put(tag.name, tag);
            }
        }
        return result;
    }

    /**
     * Keeps noteId as the surviving note: clears its conflict flag, records uploadDate, and
     * deletes the other note with its files and to-dos.
     */
    public static void resolveConflict(String noteId, String conflictNoteId, long uploadDate) {
        ContentValues cv = new ContentValues();
        cv.put("_is_conflict", Integer.valueOf(0));
        cv.put("_upload_date", Long.valueOf(uploadDate));
        DatabaseHelper.getDatabase().update("Note", cv, "_id = ?", new String[]{noteId});
        deleteNote(conflictNoteId);
    }

    /**
     * Same as resolveConflict, without changing _upload_date.
     */
    public static void resolveConflictNote(String removedNoteId, String noteId) {
        ContentValues cv = new ContentValues();
        cv.put("_is_conflict", Integer.valueOf(0));
        DatabaseHelper.getDatabase().update("Note", cv, "_id = ?", new String[]{noteId});
        deleteNote(removedNoteId);
    }

    /**
     * Attaches the listed to-dos to noteId and, when isUpdateTodo is set, deletes the note's
     * to-dos that are not in the list. Ids are compared as strings.
     */
    public static void syncTodos(long noteId, List<String> todoIds, boolean isUpdateTodo) {
        int size = todoIds.size();
        for (int i = 0; i < size; i++) {
            moveTodo(String.valueOf(noteId), todoIds.get(i));
        }
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from ToDo where _note_id = ?", new String[]{String.valueOf(noteId)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String todoId = cursor.getString(cursor.getColumnIndex("_id"));
            // This runs after the re-parenting loop, so the listed to-dos are already on the note
            // and survive the deletion.
            if (isUpdateTodo && !todoIds.contains(todoId)) {
                DatabaseHelper.getDatabase().delete("ToDo", "_id = ?", new String[]{todoId});
            }
        }
        cursor.close();
    }

    /**
     * Voice counterpart of updateImages: attaches the listed rows, optionally deletes the rest,
     * then copies one drive id and one resource id onto rows that share a file name.
     */
    public static void syncVoices(long noteId, List<String> voiceIds, boolean isUpdateVoiceData) {
        int size = voiceIds.size();
        for (int i = 0; i < size; i++) {
            ContentValues cv = new ContentValues();
            cv.put("_note_id", String.valueOf(noteId));
            DatabaseHelper.getDatabase().update("Voice", cv, "_id = ?", new String[]{voiceIds.get(i)});
        }
        List<String> paths = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Voice where _note_id = ?", new String[]{String.valueOf(noteId)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("_voicePath"));
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            paths.add(path);
            // As with to-dos, the listed voices were attached above, so only the note's other
            // voices are deleted.
            if (isUpdateVoiceData && !voiceIds.contains(id)) {
                DatabaseHelper.getDatabase().delete("Voice", "_id = ?", new String[]{id});
            }
        }
        cursor.close();
        int pathCount = paths.size();
        for (int i = 0; i < pathCount; i++) {
            List<VoiceRecord> voiceItems = new ArrayList<>();
            String sql = "select * from Voice where _note_id = ? and _voicePath like ?";
            // Rows are grouped by a LIKE on the file name wrapped in commas, after
            // AppUtils.escapeLikePattern. For /x/a.amr the pattern is "%,a.amr,%" before escaping.
            // Only groups of more than one row are rewritten.
            Cursor voiceCursor = DatabaseHelper.getDatabase().rawQuery(sql, new String[]{String.valueOf(noteId), AppUtils.concat("%,", AppUtils.escapeLikePattern(new File(paths.get(i)).getName()), ",%")});
            if (voiceCursor.getCount() > 1) {
                voiceCursor.moveToFirst();
                while (!voiceCursor.isAfterLast()) {
                    VoiceRecord voiceRecord = new VoiceRecord();
                    voiceRecord.id = voiceCursor.getString(voiceCursor.getColumnIndex("_id"));
                    voiceRecord.path = voiceCursor.getString(voiceCursor.getColumnIndex("_voicePath"));
                    voiceRecord.voiceType = voiceCursor.getInt(voiceCursor.getColumnIndex("_voiceType"));
                    voiceRecord.date = voiceCursor.getInt(voiceCursor.getColumnIndex("_date"));
                    voiceRecord.driveId = voiceCursor.getString(voiceCursor.getColumnIndex("_drive_id"));
                    voiceRecord.resourceId = voiceCursor.getString(voiceCursor.getColumnIndex("_resource_id"));
                    voiceItems.add(voiceRecord);
                    voiceCursor.moveToNext();
                }
                String driveId;
                String resourceId;
                if (voiceItems.size() > 0) {
                    // The ids come from getVoiceByPath on the first row's path, which prefers a
                    // row that has a drive id.
                    VoiceRecord stored = getVoiceByPath(voiceItems.get(0).path);
                    driveId = stored.driveId;
                    resourceId = stored.resourceId;
                } else {
                    driveId = "";
                    resourceId = "";
                }
                int voiceCount = voiceItems.size();
                for (int j = 0; j < voiceCount; j++) {
                    VoiceRecord voiceItem = voiceItems.get(j);
                    ContentValues cv = new ContentValues();
                    cv.put("_voicePath", voiceItem.path);
                    cv.put("_resource_id", resourceId);
                    cv.put("_drive_id", driveId);
                    DatabaseHelper.getDatabase().update("Voice", cv, "_id = ?", new String[]{voiceItem.id});
                }
            }
            voiceCursor.close();
        }
    }

    /**
     * Returns a single NoteItem for an id, or null when there is none. Conflict and trashed notes
     * are not skipped, the date is not zeroed and the image is not repaired.
     */
    public static NoteItem getNote(long noteId) {
        NoteItem noteItem = null;
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("select * from Note where _id = ?", new String[]{String.valueOf(noteId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("_home_content"));
            String voicePath = cursor.getString(cursor.getColumnIndexOrThrow("_home_voice"));
            String imageName = cursor.getString(cursor.getColumnIndexOrThrow("_home_image"));
            String todoContent = cursor.getString(cursor.getColumnIndexOrThrow("_home_todo"));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("_date"));
            int lockedState = cursor.getInt(cursor.getColumnIndexOrThrow("key_lock_notes"));
            int recoverStatus = cursor.getInt(cursor.getColumnIndexOrThrow("_recover"));
            int noteState = getNoteState(id);
            if (getVoiceType(voicePath) == 2) {
                voicePath = AppUtils.concat("☎", voicePath);
            }
            if (!TextUtils.isEmpty(content) && content.length() > 300) {
                content = content.substring(0, 300);
            }
            noteItem = new NoteItem(id, content, todoContent, imageName, voicePath, modifiedTime, recoverStatus, lockedState, 0, noteState);
            cursor.moveToNext();
        }
        cursor.close();
        return noteItem;
    }

    /**
     * Joins a line onto text. appendLine("", "a") gives "a\n", and appendLine("a\n", "b") then
     * gives "a\n\nb".
     */
    public static String appendLine(String text, String line) {
        return !TextUtils.isEmpty(text) ? AppUtils.concat(text, "\n", line) : AppUtils.concat(line, "\n");
    }

    /**
     * Deletes every file in the image and voice folders whose absolute path matches no Image or
     * Voice row. A file survives only while some row holds its exact absolute path.
     */
    public static void deleteOrphanFiles(Context context) {
        File imageDir = new File(AppUtils.getImageDir(context));
        if (imageDir.isDirectory()) {
            File[] imageFiles = imageDir.listFiles();
            for (int i = 0; i < imageFiles.length; i++) {
                if (getImageFileState(imageFiles[i].getAbsolutePath()) < 0) {
                    AppUtils.deleteFileQuietly(imageFiles[i]);
                }
            }
        }
        File voiceDir = new File(AppUtils.getVoiceDir(context));
        if (voiceDir.isDirectory()) {
            File[] voiceFiles = voiceDir.listFiles();
            for (int i = 0; i < voiceFiles.length; i++) {
                if (getVoiceFileState(voiceFiles[i].getAbsolutePath()) < 0) {
                    AppUtils.deleteFileQuietly(voiceFiles[i]);
                }
            }
        }
    }
}
