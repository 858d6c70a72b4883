/*
 * Shared Robolectric steps for the editor tests listed below: a fresh start, opening and closing
 * the editor, waiting for its threads, and a fake media store. freshStart must come first, because
 * it records the threads that already exist, so that settle later waits only for threads started
 * afterwards. open keeps each activity's controller in OPEN so back can drive a finished editor
 * through the rest of its lifecycle. All state is static and cleared by freshStart, never between
 * steps.
 */
package com.evrarel.notes.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Steps the EditorClipboard, EditorScreenshot, EditorTags, PaintScreen, PhotoPicker and ShareTarget tests share. */
public final class EditorSupport {
    /**
     * Controller of each editor opened by open, so back can destroy it; entries are removed once
     * the editor finishes.
     */
    private static final Map<EditActivity, ActivityController<EditActivity>> OPEN = new HashMap<>();
    /**
     * Threads alive when freshStart ran; working ignores them.
     */
    private static final Set<Thread> EARLIER = new HashSet<>();

    private EditorSupport() {
    }

    /** The device's media store (MediaStore.Images.Media): one row per image file, newest first. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so every provider instance and every test share one list until freshStart clears
         * it.
         */
        static final List<ContentValues> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : ROWS) {
                // A Uri ending in "media" lists every row; one ending in an id matches only that
                // row, so .../media/7 returns the row with _id 7.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(row.getAsString("_id"))) {
                    // Fills only the requested columns, by name; a column the row lacks comes back
                    // null.
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Adds an image to the media store and returns its content Uri. */
    public static Uri media(int id, String path, String bucketId, String bucket, long added) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATA, path);
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.DATE_ADDED, added);
        MediaProvider.ROWS.add(row);
        // For id 5 this gives the external images Uri plus "/5", which query matches on its last
        // path segment.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /** A fresh database, an empty media store and the storage and camera permissions the editor asks for. */
    public static void freshStart() {
        MediaProvider.ROWS.clear();
        OPEN.clear();
        EARLIER.clear();
        // The snapshot is taken before anything else starts threads, so the threads the app starts
        // later all count as work.
        EARLIER.addAll(Thread.getAllStackTraces().keySet());
        // Registers MediaProvider under the MediaStore authority, so the editor's media queries
        // reach the fake rows.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        DataTestSupport.freshDatabase();
        shadowOf(DataTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Opens a new note the way the home screen's "+" does. */
    public static EditActivity newNote() throws InterruptedException {
        return open(AgentActivity.createEditIntent(DataTestSupport.app(), 1, -1));
    }

    public static EditActivity open(android.content.Intent intent) throws InterruptedException {
        // setup runs create, start and resume before the note's rows load.
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, intent).setup();
        OPEN.put(c.get(), c);
        settle();
        layout(c.get());
        return c.get();
    }

    /** Lets worker threads finish and runs what they posted to the main thread, until all is quiet. */
    public static void settle() throws InterruptedException {
        // Needs three quiet rounds in a row, and gives up after 10 s without failing; a busy round
        // sets the count back to 0.
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Busy is judged before idle(), so a round whose idle() had posted work to run is not
            // counted as quiet.
            boolean busy = working() || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** The app's `new Thread(...)` tasks started since freshStart, and loaders running. */
    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (EARLIER.contains(t)) {
                continue;
            }
            // "Thread-" is the default name of an unnamed new Thread; loader threads only count
            // while runnable, so pool threads left parked do not keep settle waiting.
            if (t.getName().startsWith("Thread-") || (t.getName().startsWith("ModernAsyncTask") && t.getState() == Thread.State.RUNNABLE)) {
                return true;
            }
        }
        return false;
    }

    /** Measures and lays out the window at the display's size, as the device would draw it. */
    public static void layout(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        View window = activity.getWindow().getDecorView();
        // Exact measure specs force the decor view to the full display size, so views below the
        // first screen get their real bounds.
        window.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** Back key in the editor: saves the note and leaves; the finished screen is then destroyed. */
    public static void back(EditActivity activity) throws InterruptedException {
        // Sent through dispatchKeyEvent, the same way a real key press reaches the window.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        if (activity.isFinishing()) {
            // Removing the controller from OPEN also stops a second back from finding it.
            OPEN.remove(activity).pause().stop().destroy();
            settle();
        }
    }

    /**
     * Writes a blank w x h JPEG at quality 90, creating the folders first, and returns its
     * absolute path.
     */
    public static String picture(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f.getAbsolutePath();
    }

    /** One column of every row of a query. */
    public static List<String> column(String sql, String... args) {
        // Reads column 0 of each row, in the query's order; no row gives an empty list.
        List<String> values = new ArrayList<>();
        Cursor c = DatabaseHelper.getDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }
}
