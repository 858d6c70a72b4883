/*
 * Runs the search screen against three saved notes and follows a result into the editor and back.
 * Typing goes through the query EditText; settle() lets the filtering threads and posted updates
 * finish before the list's shown texts are read. The editor is opened from the very intent the
 * search screen started, so its saves and deletes reach the search screen, which is still alive,
 * and the list is checked to follow them. Two further tests cover a delete broadcast that arrives
 * while nothing matches, and the screen's comparator on a large list of equal dates.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.NoteItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Search as you type, open a result in the editor, and the list follows the edit made there. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSearchTest {

    @Test
    public void searchOpenResultAndFollowItsEdit() {
        DataTestSupport.freshDatabase();
        long pie = DataTestSupport.saveNote("apple pie", null, null, null);
        DataTestSupport.saveNote("apple juice", null, null, null);
        long banana = DataTestSupport.saveNote("banana", null, null, null);
        // This note's date is set so the list shows a fixed, known date text.
        com.evrarel.notes.data.DatabaseHelper.getDatabase().execSQL("update Note set _date = 43200 where _id = ?", new Object[]{banana});

        AgentActivity search = open(AgentActivity.class, AgentActivity.createFragmentIntentWithLock(DataTestSupport.app(), 2, false));
        EditText query = (EditText) search.findViewById(R.id.search_Edit);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.searchRecyclerView);
        View nothingFound = search.findViewById(R.id.searchNull);
        // With an empty query the list holds every note.
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("apple pie", "apple juice", "banana")));
        assertTrue(texts(list).toString(), texts(list).contains("Jan 1, 1970"));

        query.setText("apple");
        settle();
        List<String> shown = texts(list);
        assertTrue(shown.contains("apple pie") && shown.contains("apple juice"));
        assertFalse(shown.contains("banana"));

        query.setText("kiwi");
        settle();
        // When nothing matches, the empty view replaces the list rather than showing an empty
        // list.
        assertEquals(View.VISIBLE, nothingFound.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        query.setText("apple");
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        row(list, "apple pie").performClick();
        Intent open = nextStarted();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pie, open.getIntExtra("_id", -1));

        // The editor receives exactly the intent the search screen started, with the note's _id.
        EditActivity editor = open(EditActivity.class, open);
        EditText body = findEditWithText(editor.getWindow().getDecorView(), "apple pie");
        body.setText("cherry pie");
        // Back makes the editor save; the search list, still showing "apple", then drops the
        // renamed note and keeps the other match.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(1, DataTestSupport.count("select count(*) from Note where _home_content like 'cherry pie%'"));
        shown = texts(list);
        assertFalse(shown.contains("apple pie"));
        assertTrue(shown.contains("apple juice"));

        row(list, "apple juice").performClick();
        EditActivity second = open(EditActivity.class, nextStarted());
        // Deleting in the editor sets _recover on the row instead of removing it, and the search
        // screen, left with no match for "apple", shows its empty view.
        tapMenu(second, R.id.tool_menu_del);
        assertTrue(second.isFinishing());
        assertEquals(View.VISIBLE, nothingFound.getVisibility());
        assertEquals(1, DataTestSupport.count("select count(*) from Note where _recover = 1"));
    }

    /** A delete reported while nothing is found leaves the screen idle, with the empty view shown. */
    @Test
    public void aDeleteWhileNothingIsFoundEndsAtOnce() {
        DataTestSupport.freshDatabase();
        DataTestSupport.saveNote("apple pie", null, null, null);
        AgentActivity search = open(AgentActivity.class, AgentActivity.createFragmentIntentWithLock(DataTestSupport.app(), 2, false));
        ((EditText) search.findViewById(R.id.search_Edit)).setText("kiwi");
        settle();
        // The screen refreshes on this broadcast action; "del" marks the refresh as following a
        // delete.
        search.sendBroadcast(new Intent("com.evrarel.notes.activity.search.refresh").putExtra("del", true));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 20 single tasks: a screen that keeps posting work to itself would leave the
        // looper busy and fail the idle check.
        for (int i = 0; i < 20 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        assertTrue(main.isIdle());
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchNull).getVisibility());
    }

    /** The search screen's order, newest first, holds for many notes that share their times. */
    @Test
    public void notesOfEqualTimesSortNewestFirst() {
        List<NoteItem> notes = new ArrayList<>();
        // i % 2 gives 16 notes with date 0 and 16 with date 1.
        for (int i = 0; i < 32; i++) {
            notes.add(new NoteItem(String.valueOf(i), "note " + i, "", "", "", i % 2, 0, 0, 0));
        }
        // SearchFragment is the comparator. 32 elements are the smallest list for which Java's
        // TimSort merges runs instead of only insertion-sorting, so the many equal dates go
        // through the merge step too.
        Collections.sort(notes, new SearchFragment());
        assertEquals(1, notes.get(0).date);
        assertEquals(0, notes.get(31).date);
    }

    /**
     * Depth-first, first match wins, and unlike ScreenSupport's search it also looks inside views
     * that are not visible.
     */
    private static EditText findEditWithText(View view, String text) {
        if (view instanceof EditText && text.contentEquals(((EditText) view).getText())) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditWithText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
