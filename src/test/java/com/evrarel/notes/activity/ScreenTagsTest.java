/*
 * Drives AgentActivity's tag list against a fresh database, covering how tags are made, renamed,
 * deleted and kept in step with the notes that carry them. The helpers write Tag rows directly and
 * read counts back through SQL, so each check looks at the stored data rather than only at the
 * screen. The single test is a fixed sequence: every step relies on the tags, notes and open rows
 * left by the one before, so steps can't be reordered or dropped on their own.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Tag management: create, rename, delete one, delete many; a blank or repeated name changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTagsTest {

    /**
     * Inserts the row directly, without going through the screen, and returns its row id.
     * _random_id is built from the name, so two distinct names never share one.
     */
    private static long tag(String name) {
        ContentValues v = new ContentValues();
        v.put("_tag", name);
        v.put("_date", 1L);
        v.put("_recover", 0);
        v.put("_random_id", name + "-uuid");
        return DatabaseHelper.getDatabase().insert("Tag", null, v);
    }

    /**
     * Counts rows whose name matches exactly. A result of 0 shows a rename or delete took effect,
     * and 1 shows no duplicate was added.
     */
    private static int tags(String name) {
        return DataTestSupport.count("select count(*) from Tag where _tag = ?", name);
    }

    /**
     * A match needs the tag id with a comma on each side inside _tag_id. For tag 3 the pattern is
     * "%,3,%", which matches ",3," but not ",13,", so one id can't be mistaken for another that
     * ends in the same digits.
     */
    private static int tagged(long note, long tag) {
        return DataTestSupport.count("select count(*) from Note where _id = ? and _tag_id like ?", String.valueOf(note), "%," + tag + ",%");
    }

    /** Enter as the soft keyboard sends it. */
    private static void enter(EditText edit) {
        // Goes through the editor's InputConnection, as the soft keyboard does, rather than
        // dispatching the key to the view. Settling afterwards lets the resulting work finish
        // before the caller reads the database.
        edit.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** One layout pass of the window at this height, as a rebind or the soft keyboard asks for. */
    private static void layoutPass(AgentActivity screen, int height) {
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        // The list must be marked as needing layout; otherwise the measure below could skip it and
        // its rows would not be rebound.
        screen.findViewById(R.id.tag_manage_recyclerview).requestLayout();
        View window = screen.getWindow().getDecorView();
        // Exact specs fix the window at the given size. A smaller height is how the tests stand in
        // for the soft keyboard taking up part of the screen.
        window.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        settle();
    }

    /** Taps a tag's row, lays the window out again, and checks that the rename field is still open. */
    private static View editRow(AgentActivity screen, RecyclerView list, String tag) {
        row(list, tag).performClick();
        settle();
        // A full-height pass follows the tap because the rename field has to survive a relayout,
        // not just the click itself.
        layoutPass(screen, screen.getResources().getDisplayMetrics().heightPixels);
        // The row is looked up again because the layout pass may have bound the tag to a different
        // view.
        View editing = row(list, tag);
        assertTrue(editing.findViewById(R.id.tag_manage_edit).isShown());
        return editing;
    }

    @Test
    public void createRenameAndDeleteTags() {
        DataTestSupport.freshDatabase();
        long work = tag("work");
        long home = tag("home");
        long note = DataTestSupport.saveNote("plan", null, null, null, String.valueOf(work));
        long atHome = DataTestSupport.saveNote("tidy", null, null, null, String.valueOf(home));
        assertEquals(1, tagged(note, work));

        // Opens AgentActivity with fragment argument 6. The rest of the test relies on this
        // showing the tag_manage_recyclerview list.
        AgentActivity screen = open(AgentActivity.class, AgentActivity.createFragmentIntent(DataTestSupport.app(), 6));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.tag_manage_recyclerview);
        View add = screen.toolbar.findViewById(R.id.tag_manage_addBtn);
        EditText name = (EditText) screen.toolbar.findViewById(R.id.tag_manage_edit);
        assertTrue(texts(list).containsAll(Arrays.asList("work", "home")));

        add.performClick();
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("travel");
        enter(name);
        // Pressing Enter in the toolbar field commits the name, and the new tag is listed first,
        // ahead of work and home.
        assertEquals(1, tags("travel"));
        assertEquals("travel", texts(list).get(0));

        // An all-space name, then a press of add, then another press to reopen the field. The
        // blank name has to add nothing.
        add.performClick();
        name.setText("   ");
        add.performClick();
        add.performClick();
        name.setText("work");
        enter(name);
        assertEquals(screen.getString(R.string.tag_repeat), ShadowToast.getTextOfLatestToast());
        // Three rows: work, home and travel. Neither the blank name nor the repeated "work" added
        // a row.
        assertEquals(3, DataTestSupport.count("select count(*) from Tag"));
        assertEquals(1, tags("work"));

        // A tapped row's rename field stays open through layout passes; the notes keep a renamed tag.
        View editing = editRow(screen, list, "work");
        ((EditText) editing.findViewById(R.id.tag_manage_edit)).setText("office");
        editing.findViewById(R.id.tag_manage_edit_ok).performClick();
        settle();
        assertEquals(0, tags("work"));
        assertEquals(1, tags("office"));
        // After the rename the note is still linked to the same id, so a rename changes the name
        // in place and keeps the tag's row id.
        assertEquals(1, tagged(note, work));

        // Hiding the soft keyboard commits the rename too.
        editing = editRow(screen, list, "travel");
        ((EditText) editing.findViewById(R.id.tag_manage_edit)).setText("trip");
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // Shrinking the window to half height and then restoring it mimics the keyboard showing
        // and hiding. The second pass is what commits "trip".
        layoutPass(screen, height / 2);
        layoutPass(screen, height);
        assertEquals(0, tags("travel"));
        assertEquals(1, tags("trip"));

        // A cleared name deletes the tag and its links.
        editing = editRow(screen, list, "home");
        ((EditText) editing.findViewById(R.id.tag_manage_edit)).setText("");
        editing.findViewById(R.id.tag_manage_edit_ok).performClick();
        // Clearing the name asks for confirmation before deleting, and confirming also removes
        // home's id from the atHome note.
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals(0, tags("home"));
        assertEquals(0, tagged(atHome, home));

        // A long press starts selection with office (the renamed work tag), and a plain tap then
        // adds trip. Deleting both leaves the table empty, brings up the empty view and unlinks
        // the note from work's id.
        hold(row(list, "office"));
        row(list, "trip").performClick();
        tapActionMode(screen, R.id.home_delete_note);
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals(0, DataTestSupport.count("select count(*) from Tag"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tagNull).getVisibility());
        assertEquals(0, tagged(note, work));

        screen.onBackPressed();
        settle();
        assertTrue(screen.isFinishing());
        // Only the last broadcast is checked, so the refresh must be the final intent sent as the
        // screen closes.
        assertEquals("com.evrarel.notes.activity.tag.refresh",
                shadowOf(DataTestSupport.app()).getBroadcastIntents().get(shadowOf(DataTestSupport.app()).getBroadcastIntents().size() - 1).getAction());
    }
}
