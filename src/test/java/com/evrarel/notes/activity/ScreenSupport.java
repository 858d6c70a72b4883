/*
 * Gives the screen tests one way to open a screen and wait until the app's background work is
 * over, then to read and tap what is shown. open() and start() build an activity through
 * Robolectric and call settle(), which advances the main looper in steps of simulated time and
 * inspects every live thread's stack until none is running the app's code. Thread-state checks
 * rely on the earlier snapshot, taken the first time a screen opens under a new application, so
 * threads from previous tests are never waited for. The read helpers walk the view tree
 * depth-first and skip whatever is not VISIBLE; every tap helper ends with settle(), so the next
 * check sees the finished result.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.frame.BaseActivity;
import com.evrarel.notes.data.DataTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Steps the screen tests share: open a screen from its intent, let its threads finish, read and tap its views. */
final class ScreenSupport {
    /**
     * Only static helpers; never instantiated.
     */
    private ScreenSupport() {
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /**
     * Gives callers the controller for later lifecycle steps, where open() returns only the
     * activity.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Robolectric gives each test its own application, so a new application object marks the
        // first screen of a new test.
        if (testApp != DataTestSupport.app()) {
            // threads left running by earlier tests in this JVM are not this test's workers
            testApp = DataTestSupport.app();
            earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        }
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Application the earlier snapshot belongs to; compared by identity.
     */
    private static Object testApp;
    /**
     * Threads alive before the current test's first screen opened; appThreadRunning() ignores
     * them.
     */
    private static Set<Thread> earlier = new HashSet<>();

    /**
     * Runs what the main looper holds (delayed messages included) until no worker thread is left
     * in the app's code, at most 20 s: the screens load and save on plain threads.
     */
    static void settle() {
        // The 20 s limit is wall-clock time; idleFor advances only the looper's simulated clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // 600 ms of simulated time runs delayed messages as well as ready ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            if (!appThreadRunning()) {
                // A second idle and check: a thread that ends after posting to the looper can
                // leave work that starts another thread, so one quiet check is not enough.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                if (!appThreadRunning()) {
                    return;
                }
            }
            try {
                // Gives running workers real time to move on before the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when app threads kept running for the whole 20 s.
        throw new AssertionError("a worker thread of the app did not end");
    }

    /** A thread in the app's code, or a plain new Thread (default name) not yet in its Runnable. */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // The test's own thread runs the app's code on every call, so without skipping it this
            // check would never be false.
            if (e.getKey() == Thread.currentThread() || earlier.contains(e.getKey())) {
                continue;
            }
            // a worker may wait: Robolectric runs SQLite calls on a thread of its own
            boolean starting = e.getKey().getName().startsWith("Thread-");
            for (StackTraceElement frame : e.getValue()) {
                // Any frame in the app's package counts, also when the thread is blocked waiting
                // for another one.
                if (frame.getClassName().startsWith("com.evrarel.")) {
                    return true;
                }
                // One frame outside java.lang.Thread is enough to clear the starting mark for
                // good.
                starting &= frame.getClassName().startsWith("java.lang.Thread");
            }
            if (starting) {
                return true;
            }
        }
        return false;
    }

    /** The texts the user sees in the view tree, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree, so the texts match what the user can
        // see.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    /** Taps the row or button that shows the text (its nearest ancestor with a click listener). */
    static void tapText(View root, String text) {
        View view = withText(root, text);
        assertNotNull("shows " + text + ": " + texts(root), view);
        // Climbs from the matched TextView to the first ancestor with a click listener, as a row
        // often handles the tap for its label.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /**
     * The first visible TextView, in depth-first order, whose whole text equals the given string.
     */
    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger held on the view until it is a long press (first taken as a tap), then lifted. */
    static void hold(View view) {
        // Both events share one down time so the view reads them as a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 200 ms, then 600 more, of simulated time: 800 ms in all, past the platform's default
        // long-press timeout of 500 ms, before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    /** Taps a toolbar menu item the screen shows. */
    static void tapMenu(BaseActivity activity, int id) {
        // Rebuilding the menu makes it reflect the screen's current state; settle() runs the
        // posted rebuild before the item is looked up.
        activity.invalidateOptionsMenu();
        settle();
        MenuItem item = activity.toolbar.getMenu().findItem(id);
        assertNotNull("menu item shown", item);
        assertTrue(item.isVisible());
        // Runs the item as if it had been tapped, with no flags.
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Taps an item of the action mode bar the screen shows. */
    static void tapActionMode(Activity activity, int id) {
        settle();
        // The action mode bar is looked up by id, and its menu is the ActionMenuView found
        // somewhere inside it.
        View bar = activity.findViewById(com.evrarel.mixnote.R.id.action_mode_bar);
        assertTrue("action mode shown", bar != null && bar.isShown());
        android.support.v7.widget.ActionMenuView menuView = menuView(bar);
        assertNotNull(menuView);
        MenuItem item = menuView.getMenu().findItem(id);
        assertTrue("action item shown", item != null && item.isVisible());
        menuView.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * The first ActionMenuView, depth-first, under the view.
     */
    private static android.support.v7.widget.ActionMenuView menuView(View view) {
        if (view instanceof android.support.v7.widget.ActionMenuView) {
            return (android.support.v7.widget.ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button of the dialog shown last (a ConfirmDialog's yes/no, a dialog's row). */
    static void tapInDialog(int id) {
        // The latest dialog stays the latest even after it is dismissed, so the isShowing check is
        // needed.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("dialog shown", dialog != null && dialog.isShowing());
        dialog.findViewById(id).performClick();
        settle();
    }

    /**
     * Takes the next activity the application started from Robolectric's queue, so each call sees
     * a later start and the queue empties; null when nothing more was started.
     */
    static Intent nextStarted() {
        return shadowOf(DataTestSupport.app()).getNextStartedActivity();
    }
}
