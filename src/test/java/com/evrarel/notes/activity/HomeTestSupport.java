/*
 * Helpers for the home tests, built around Robolectric's paused looper. fresh() prepares the
 * clock, storage and database; launch() runs the full lifecycle. settle() alternates between
 * advancing the main looper and giving real time to the app's worker threads until none of them
 * runs. The other helpers find a page by its adapter, force a layout so a row exists, fake
 * touches, key presses and permission answers, and write rows straight into the database. Action
 * helpers end in settle(), so callers read state only after the posted results have landed.
 */
package com.evrarel.notes.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/** Shared steps of the home tests: start the launcher, let its loader threads finish, find its pages. */
final class HomeTestSupport {
    private HomeTestSupport() {
    }

    /** A fresh database; with seeded = false the first-run help notes are marked as already seeded. */
    static Context fresh(boolean seeded) {
        // Frames come every 15 ms of the clock instead of at once: the home screen's endless
        // animations (recording ripple, shake hint) would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataTestSupport.freshDatabase();
        Context app = RuntimeEnvironment.getApplication();
        // With seeded = true the flag stays unset, so the next launch seeds the help notes.
        if (!seeded) {
            AppUtils.putPref(app, "isFirstInApp", true);
        }
        return app;
    }

    /** A small PNG file, as a picked photo would be. */
    static String png(String name) throws Exception {
        // A file with the same name is overwritten. The bitmap is 40 x 30 ARGB, and PNG is
        // lossless, so the quality argument has no effect.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /**
     * Inserts a Tag row directly, without going through the app. It returns the insert's row id,
     * which SQLiteDatabase gives as -1 when the insert fails; callers pass that id to saveNote as
     * the note's tag string.
     */
    static long tag(String name) {
        ContentValues values = new ContentValues();
        values.put("_tag", name);
        values.put("_date", AppUtils.currentTimeSeconds());
        values.put("_recover", 0);
        values.put("_random_id", UUID.randomUUID().toString());
        return DatabaseHelper.getDatabase().insert("Tag", null, values);
    }

    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible; settle() then waits for the
        // loaders those steps started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return home;
    }

    /** Runs the main looper (20 ms of clock a step) until the home screen's loader threads are done and have posted. */
    static void settle() {
        // quiet counts consecutive steps in which no app thread was seen, and three in a row end
        // the loop. This rides out a thread that starts just after a check. Example: a loader busy
        // through steps 1 to 4 gives quiet 0, 1, 2, 3 at steps 4 to 7, so the loop stops after 7
        // steps, 140 ms of clock.
        int quiet = 0;
        // The loop runs at most 200 steps, which is 4 s of clock and about 2 s of real sleep.
        // Reaching that cap returns without an error.
        for (int i = 0; i < 200 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet = appThreadRunning() ? 0 : quiet + 1;
            try {
                // The looper clock is fake but worker threads run in real time, so each step also
                // sleeps to let them progress and post.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the clock run on by this much, then settles. */
    static void idle(long millis) {
        // The clock jumps first so that delayed posts come due; settle() then catches any work
        // they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static boolean appThreadRunning() {
        // A thread counts as the app's while any frame of its stack is in one of the matched
        // classes. The calling thread is skipped, because it is always inside the code under test.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // For MainActivity and NoteListFragment the name must go on with '.' or '$'.
                    // So nested and anonymous classes such as MainActivity$1 match, while a frame
                    // of the outer class itself does not. In the adapter and image packages, any
                    // class matches.
                    if (frame.getClassName().matches("com\\.evrarel\\.(notes\\.activity\\.(MainActivity|NoteListFragment)|notes\\.adapter|frame\\.http\\.image)[.$].*")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Draws the window for a second of frames, so that scrolling animations (the drawer's) run. */
    static void frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which an unmeasured window has,
        // hence the floor of 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        // 60 frames of 17 ms give about one second of clock.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            window.draw(canvas);
        }
    }

    /** The home page whose list has an adapter of the given class. */
    static RecyclerView page(MainActivity home, Class<?> adapterClass) {
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.homeListViewPager);
        // Only pages the pager has already created are its children, so a page not yet made is not
        // found.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.allRecyclerView);
            if (adapterClass.isInstance(list.getAdapter())) {
                return list;
            }
        }
        throw new AssertionError("no page with " + adapterClass.getSimpleName());
    }

    /** Whether the page shows its "no notes" placeholder. */
    static boolean emptyShown(RecyclerView page) {
        // The placeholder is a sibling of the list inside the page's layout.
        return ((View) page.getParent()).findViewById(R.id.all_noteNull).getVisibility() == View.VISIBLE;
    }

    /** The row's view, scrolled into sight, after a layout pass of the list such as the next frame would make. */
    static View row(RecyclerView list, int position) {
        // On its own, the scroll only requests a layout. Measuring and laying out at the current
        // size right away is what creates the holder for the position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position is out of range or the list could not lay it out, for example
        // when the list has zero size.
        if (holder == null) {
            throw new AssertionError("row " + position + " not laid out");
        }
        return holder.itemView;
    }

    /** The note row whose title starts with the text. */
    static View rowWith(RecyclerView list, String title) {
        // Each check scrolls to that row. Rows without a title view are passed over.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            View titleView = row.findViewById(R.id.card_item_message);
            if (titleView != null && ((TextView) titleView).getText().toString().startsWith(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void lockNote(long id) {
        ContentValues values = new ContentValues();
        values.put("key_lock_notes", 1);
        // Sets the lock flag in the Note table for the given row id and changes no other column.
        DatabaseHelper.getDatabase().update("Note", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** The text of the shown dialog's view with this id. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** A finger going down (or up) on the view, at the point x, y of the view. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event is recycled once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger held on the view until it is a long press (first taken as a tap), then lifted. */
    static void hold(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // The first 200 ms passes the tap timeout, so the press is first seen as a tap. The
        // further 600 ms brings it to 800 ms, past the platform's default 500 ms long-press
        // timeout.
        idle(200);
        idle(600);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        settle();
    }

    /** Answers the last permission request of the activity (or its fragment) as the user would. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED. A denial fills it with -1,
        // which is PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // The permissions are also granted in the shadow application, so later permission
            // checks agree with the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        // The answer goes straight to the activity with the request's own code, as the system
        // would send it after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void back(MainActivity home) {
        // Both halves are sent because the back action fires on the up event that follows a
        // tracked down.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.home_title_text)).getText().toString();
    }
}
