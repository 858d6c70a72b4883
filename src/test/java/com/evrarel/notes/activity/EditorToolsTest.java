package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.ui.ToDoEdit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Todos, undo, search, share as text, text size by pinch. */
public class EditorToolsTest extends EditorTestBase {

    /**
     * Counts search highlights in a row as the background-colour spans over its whole text. Text
     * that is not Spanned counts as 0, so a row that was never highlighted gives 0 instead of
     * failing the cast.
     */
    private static int spans(EditText row) {
        CharSequence text = row.getText();
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length : 0;
    }

    /** The todo tool turns the line into a todo, Enter splits it, the check is stored at once. */
    @Test
    public void todoLineIsMadeSplitAndChecked() throws Exception {
        // Starts from an editor with no saved note, so the later "select _id from Note" finds
        // exactly the one note this test writes.
        open(AgentActivity.createEditIntent(app, 0, -1));
        row(0).requestFocus();
        activity.findViewById(R.id.tool_menu_todo).performClick();
        settle(1200);
        assertEquals("<TODO_MARK ", row(0).getText().toString());
        row(0).append("Call Bob");
        // Puts the cursor just after the first word. Enter then keeps that word on row 0 and moves
        // the rest, with its leading space, to a new row 1.
        row(0).setSelection("<TODO_MARK Call".length());
        key(row(0), KeyEvent.KEYCODE_ENTER);
        assertEquals("<TODO_MARK Call", row(0).getText().toString());
        assertEquals(" Bob", row(1).getText().toString());
        // Leaving the editor saves the note. The create_note broadcast shows the write has
        // happened, and only after it are the tables queried.
        back();
        waitFor(() -> broadcast("create_note") != null);
        String noteId = string("select _id from Note");
        assertEquals("Call", string("select _todo_content from ToDo where _note_id = ?", noteId));
        assertEquals(0, DataTestSupport.count("select _recover from ToDo"));

        // Reopens the saved note by its id. A tap on the checkbox must reach the database at once,
        // without leaving the editor.
        open(AgentActivity.createEditIntentWithLock(app, 0, Integer.parseInt(noteId), -1, 0));
        holder(0).itemView.findViewById(R.id.todoClickView).performClick();
        assertEquals(1, DataTestSupport.count("select _recover from ToDo"));
        assertTodoLook(true);
        // Reopened, the ticked to-do still looks ticked; unticking shows it open at once.
        open(AgentActivity.createEditIntentWithLock(app, 0, Integer.parseInt(noteId), -1, 0));
        assertTodoLook(true);
        holder(0).itemView.findViewById(R.id.todoClickView).performClick();
        assertEquals(0, DataTestSupport.count("select _recover from ToDo"));
        assertTodoLook(false);

        // Once a selection has ended, a tap on the checkbox ticks it again.
        row(0).onTextContextMenuItem(android.R.id.selectAll);
        settle(100);
        back();
        settle(300);
        View box = holder(0).itemView.findViewById(R.id.todoClickView);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share down time 0 and land at (1, 1) inside the box.
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        settle(100);
        assertEquals(1, DataTestSupport.count("select _recover from ToDo"));

        // A todo emptied down to its mark is not kept as a todo.
        row(0).setText("<TODO_MARK ");
        back();
        waitFor(() -> broadcast("update_note") != null);
        assertFalse(string("select _content from Note").contains("_todo"));
    }

    private void assertTodoLook(boolean checked) {
        settle(100);
        ToDoEdit todo = (ToDoEdit) row(0);
        assertEquals(app.getColor(checked ? R.color.todo_edit_true : R.color.black), todo.getCurrentTextColor());
        assertEquals(checked ? R.drawable.todo_edit_icon_t : R.drawable.todo_edit_icon_f, todo.iconResId);
    }

    /** Undo steps back through the last five structural edits, then is disabled. */
    @Test
    public void undoKeepsFiveSnapshots() throws Exception {
        // The editor opened with a voice file starts with two items. Each Enter adds one, so after
        // i presses the list holds 2 + i, reaching 8 after six.
        File voice = DataTestSupport.file(app.getFilesDir().getPath(), "memo.amr", "amr");
        open(AgentActivity.createEditIntentWithVoice(app, 0, -1, -1, voice.getPath()));
        for (int i = 1; i <= 6; i++) {
            key(row(0), KeyEvent.KEYCODE_ENTER);
            assertEquals(2 + i, adapter().getItemCount());
        }
        // Five undos walk back from 8 items to 3. The first Enter lies beyond the five kept
        // snapshots, so the list never returns to 2 and the undo item ends disabled.
        for (int i = 5; i >= 1; i--) {
            menu(R.id.tool_menu_undo);
            assertEquals(2 + i, adapter().getItemCount());
        }
        assertFalse(activity.toolbar.getMenu().findItem(R.id.tool_menu_undo).isEnabled());
    }

    /** Matches are highlighted whatever their case; clearing or leaving the search removes them. */
    @Test
    public void searchHighlightsMatches() throws Exception {
        // The title and the content each contain "world", so the query "WORLD" should mark one
        // span in row 0 and one in row 1.
        long id = DataTestSupport.saveNote("Hello World", "world peace", null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        menu(R.id.tool_menu_search);
        EditText search = (EditText) activity.toolbar.findViewById(R.id.search_Edit);
        assertNotNull(search);
        search.setText("WORLD");
        settle(100);
        assertEquals(1, spans(row(0)));
        assertEquals(1, spans(row(1)));
        // A query with no match must remove the spans left by the previous one, not keep them.
        search.setText("nothing like it");
        settle(100);
        assertEquals(0, spans(row(0)));
        search.setText("hello");
        settle(100);
        assertEquals(1, spans(row(0)));
        // The clear button drops the highlights while the search field itself stays open.
        activity.toolbar.findViewById(R.id.search_Clear).performClick();
        settle(100);
        assertEquals(0, spans(row(0)));
        // The first back closes the search field and must not finish the editor.
        back();
        assertEquals(null, activity.toolbar.findViewById(R.id.search_Edit));
        assertFalse(activity.isFinishing());
    }

    /** The note is shared as plain text through the share dialog. */
    @Test
    public void noteIsSharedAsText() throws Exception {
        long id = DataTestSupport.saveNote("Shopping", "eggs", null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        menu(R.id.tool_menu_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text option of the share dialog starts a chooser. The intent the chooser wraps
        // carries the title and content together in EXTRA_TEXT.
        dialog.findViewById(R.id.share_by_text).performClick();
        waitFor(() -> startedActivity() != null);
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Shopping") && text.contains("eggs"));
        // The dialog closes once the chooser has started.
        assertFalse(dialog.isShowing());
    }

    /** Spreading two fingers steps the text size up, shows it, and stores it as the settings do. */
    @Test
    public void pinchChangesTextSize() throws Exception {
        open(AgentActivity.createEditIntentWithContent(app, 0, -1, "Some text"));
        // Spreading from a 300 to a 400 pixel span steps the size up one level. The stored
        // text_size becomes 2, and the dialog names the size text_size_max.
        pinch(300, 400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.text_size_max), ((TextView) dialog.findViewById(R.id.text_size_text)).getText().toString());
        // The size dialog closes by itself within half a second.
        settle(500);
        assertFalse(dialog.isShowing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("text_size", -1));
        // The max size resource is in sp, so it is converted to pixels with the display metrics
        // and compared with the row's size within half a pixel.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, app.getResources().getInteger(R.integer.text_size_max), app.getResources().getDisplayMetrics());
        assertEquals(px, row(0).getTextSize(), 0.5f);

        settle(600);
        // Closing from 400 to 250 steps the size back down, so the stored level returns to 1.
        pinch(400, 250);
        settle(500);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("text_size", -1));
    }

    /**
     * Builds a two-finger gesture centred at (240, 200), with both fingers on one horizontal line
     * fromSpan apart. They move to toSpan in five steps 20 ms apart, then lift one after the
     * other. For example, 300 to 400 gives spans of 320, 340, 360, 380 and 400.
     */
    private void pinch(float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float y = 200, x = 240;
        send(MotionEvent.ACTION_DOWN, t, x - fromSpan / 2, y, 1, x + fromSpan / 2);
        // The second finger's down and up carry pointer index 1 shifted into the action code, as
        // MotionEvent requires for a pointer other than the first.
        send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, x - fromSpan / 2, y, 2, x + fromSpan / 2);
        for (int i = 1; i <= 5; i++) {
            float span = fromSpan + (toSpan - fromSpan) * i / 5;
            send(MotionEvent.ACTION_MOVE, t + 20 * i, x - span / 2, y, 2, x + span / 2);
        }
        send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 120, x - toSpan / 2, y, 2, x + toSpan / 2);
        // The last up has only one pointer, so its final x argument is never read.
        send(MotionEvent.ACTION_UP, t + 130, x - toSpan / 2, y, 1, 0);
        settle(50);
    }

    /**
     * Sends one touch event with count fingers, pointer 0 at x0 and pointer 1 at x1, all at height
     * y, to the editor's row list. The event is recycled after dispatch because MotionEvent.obtain
     * hands out pooled instances.
     */
    private void send(int action, long time, float x0, float y, int count, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        rows().dispatchTouchEvent(event);
        event.recycle();
    }
}
