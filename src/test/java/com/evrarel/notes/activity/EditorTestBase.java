/*
 * Base for the editor tests: it opens EditActivity from an intent, steps Robolectric's paused main
 * looper together with the app's worker threads, and finds row views and holders in the editor's
 * RecyclerView. open must come before the row, adapter, menu and back helpers, since they use the
 * controller and activity it sets. waitFor and settle are the only ways time moves forward, and
 * only they let the posted results of worker threads run. broadcast, broadcasts and string read
 * what a save left behind, through the shadow application and direct SQL.
 */
package com.evrarel.notes.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.evrarel.notes.ui.KeyWatcherEditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.NoteEditAdapter;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Opens the note editor from AgentActivity's intents and waits for its worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase {
    protected Application app;
    protected ActivityController<EditActivity> controller;
    protected EditActivity activity;

    @Before
    public void freshData() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts on an empty database.
        DataTestSupport.freshDatabase();
    }

    protected EditActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        activity = controller.get();
        // The adapter is set only after the note loads, so the rows cannot be read before it.
        waitFor(() -> rows().getAdapter() != null);
        // Lets the first layout and focus settle once the adapter is set.
        settle(300);
        return activity;
    }

    /** Runs the main looper for this much of its time, with pauses for the worker threads. */
    protected void settle(long millis) {
        // Runs millis / 50 rounds, each advancing the looper clock 50 ms and sleeping 5 ms so
        // worker threads can post; settle(300) is six rounds.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Five seconds of real time, then the test fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        // After the condition holds, runs 100 ms more so follow-up posts, such as toasts or
        // finishing, are done too.
        settle(100);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.editRecyclerView);
    }

    protected NoteEditAdapter adapter() {
        return (NoteEditAdapter) rows().getAdapter();
    }

    protected NoteEditAdapter.NoteItemHolder holder(int position) {
        // Off-screen rows have no holder, so the list scrolls to the position and is searched
        // again.
        RecyclerView.ViewHolder holder = rows().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            rows().scrollToPosition(position);
            settle(100);
            holder = rows().findViewHolderForAdapterPosition(position);
        }
        return (NoteEditAdapter.NoteItemHolder) holder;
    }

    protected KeyWatcherEditText row(int position) {
        return holder(position).editText;
    }

    /** A key as the soft keyboard sends it to the focused row. */
    protected void key(EditText row, int keyCode) {
        // A fresh connection on the row, with the full key press sent as DOWN then UP.
        InputConnection connection = row.onCreateInputConnection(new EditorInfo());
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(100);
    }

    /** Taps an item of the options menu the editor shows. */
    protected void menu(int id) {
        // Fails at once if the item is missing or disabled, rather than tapping nothing.
        Menu menu = activity.toolbar.getMenu();
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isEnabled()) {
            throw new AssertionError("menu item not offered: " + activity.getResources().getResourceEntryName(id));
        }
        menu.performIdentifierAction(id, 0);
        settle(100);
    }

    protected void back() {
        // onKeyDown is called directly and nothing runs after it; callers wait for the save with
        // waitFor.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    protected List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Every broadcast sent since the test began, or since the last clear, in the order sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    protected Intent startedActivity() {
        // Peeks, so the intent stays queued for later checks.
        return shadowOf(app).peekNextStartedActivity();
    }

    protected Intent broadcast(String action) {
        // Returns the first broadcast with that action, or null if none was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    protected static String string(String sql, String... args) {
        Cursor c = DatabaseHelper.getDatabase().rawQuery(sql, args);
        try {
            // First column of the first row as a string, or null when the query returns no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
