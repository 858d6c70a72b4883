/*
 * Exercises row selection in the note editor end to end. A note is saved through the data helpers
 * and the editor is opened on it. Rows are selected through a field's context menu or a long
 * press, and copy, cut, paste or delete is chosen from the selection toolbar. Results are checked
 * in the adapter's row count, the system clipboard's text, and the database once back saves the
 * note. Each step is followed by settle so posted UI work finishes, and holders are fetched fresh
 * through rows, which lays the editor out first.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.ui.SelectionRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Select rows, copy, cut, paste and delete them, through the rich clipboard and the system one. */
@RunWith(RobolectricTestRunner.class)
public class EditorClipboardTest {

    /**
     * Lays the editor out first so the list has a size and can hand out bound view holders.
     */
    private static RecyclerView rows(EditActivity editor) {
        EditorSupport.layout(editor);
        return (RecyclerView) editor.findViewById(R.id.editRecyclerView);
    }

    /** The text field of a row, as the user taps it. */
    private static EditText field(EditActivity editor, int row) {
        // Throws NullPointerException if the row has no bound holder, for example when it is
        // scrolled off or not laid out.
        return (EditText) rows(editor).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.addEditText);
    }

    /** "Select all" of a row's text menu, then an item of the selection toolbar. */
    private static void selectAllThen(EditActivity editor, int menuItem) throws InterruptedException {
        // Select all is always issued on row 0's field.
        field(editor, 0).onTextContextMenuItem(android.R.id.selectAll);
        EditorSupport.settle();
        // Requiring the item to be enabled proves a selection is active before it is clicked;
        // clicking a disabled item could pass silently.
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(menuItem).isEnabled());
        shadowOf(editor).clickMenuItem(menuItem);
        EditorSupport.settle();
    }

    private static void pasteInto(EditActivity editor, int row) throws InterruptedException {
        EditText text = field(editor, row);
        // Focus and a caret at offset 0 give the paste a target at the very start of the row's
        // text.
        text.requestFocus();
        text.setSelection(0);
        text.onTextContextMenuItem(android.R.id.paste);
        EditorSupport.settle();
    }

    /** A finger held at the left edge of the character at offset in the row's text, until the editor selects it. */
    private static void longPress(EditActivity editor, int row, int offset) {
        EditText text = field(editor, row);
        Layout layout = text.getLayout();
        // Layout coordinates exclude the view's padding, so it is added back. The y value is 2
        // pixels above the first line's baseline, so the touch lands inside the glyphs.
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = text.getTotalPaddingTop() + layout.getLineBaseline(0) - 2;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        text.dispatchTouchEvent(down);
        down.recycle();
        // No ACTION_UP is sent: advancing the clock 600 ms lets the platform long-press timeout
        // fire while the finger is still down, which starts the selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Text copied from a to-do row, from just after its checkbox, is plain text. */
    @Test
    public void partOfOneTodoRowIsCopiedAsItsText() throws Exception {
        EditorSupport.freshStart();
        Context app = DataTestSupport.app();
        long id = DataTestSupport.saveNote("list", "buy milk", null, null);
        // Row 1 is the to-do row holding buy milk; row 0 holds the title.
        EditActivity editor = EditorSupport.open(AgentActivity.createEditIntentWithLock(app, 1, (int) id, 0L, 0));
        // The first character after the checkbox.
        longPress(editor, 1, "<TODO_MARK ".length());
        EditorSupport.settle();
        shadowOf(editor).clickMenuItem(R.id.tool_menu_select_copy);
        EditorSupport.settle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the pressed character b was selected, and the copy ends each row with a line break.
        assertEquals("b\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A voice memo not yet saved, cut and pasted back, keeps its file. */
    @Test
    public void aNewVoiceCutAndPastedKeepsItsFile() throws Exception {
        EditorSupport.freshStart();
        Context app = DataTestSupport.app();
        // The memo file exists on disk only; the note holding it is created by this editor, not
        // saved beforehand.
        String voice = DataTestSupport.file(app.getFilesDir().getPath(), "memo.amr", "amr").getPath();
        EditActivity editor = EditorSupport.open(AgentActivity.createEditIntentWithVoice(app, 0, -1, -1, voice));
        selectAllThen(editor, R.id.tool_menu_select_cut);
        pasteInto(editor, 0);
        EditorSupport.back(editor);
        // The subquery expects exactly one Note row after the save; the Voice row must point at it
        // and keep the original path.
        assertEquals(voice, EditorSupport.column("select _voicePath from Voice where _note_id = (select _id from Note)").get(0));
    }

    @Test
    public void copiesCutsPastesAndDeletesRows() throws Exception {
        EditorSupport.freshStart();
        Context app = DataTestSupport.app();
        String image = EditorSupport.picture(new File(app.getFilesDir(), "pics"), "p.jpg", 40, 30);
        long id = DataTestSupport.saveNote("alpha", "buy milk", image, null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        EditActivity editor = EditorSupport.open(AgentActivity.createEditIntentWithLock(app, 1, (int) id, 0L, 0));
        // There are four rows, while the copied text below has three lines, so the fourth row adds
        // nothing to the copy.
        assertEquals(4, rows(editor).getAdapter().getItemCount());
        selectAllThen(editor, R.id.tool_menu_select_copy);
        // The image row is copied as the picker title in brackets, and every row ends with a line
        // break.
        String copied = "alpha\nbuy milk\n[" + app.getString(R.string.picker_title) + "]\n";
        assertEquals(copied, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The system clipboard still holds the copy: the rows themselves are pasted, at the end.
        pasteInto(editor, 3);
        // 7 = 4 + 3: the three copied rows themselves are inserted after row 3, not their text.
        assertEquals(7, rows(editor).getAdapter().getItemCount());
        // Text copied in another app is pasted as text.
        clipboard.setPrimaryClip(ClipData.newPlainText("other app", "from another app"));
        pasteInto(editor, 3);
        // Row 3 was the empty fourth row; the plain text fills it, and the pasted rows stay after
        // it.
        assertEquals("from another app", field(editor, 3).getText().toString());
        EditorSupport.back(editor);
        // The saved order is the three original rows, the filled row, then the pasted copies,
        // whose to-do and image entries are numbered 2.
        assertEquals("<_content,alpha><_todo,1><_image,1><_content,from another app><_content,alpha><_todo,2><_image,2>",
                EditorSupport.column("select _content from Note").get(0));
        // The pasted image row adds its own Image record for the note, so there are two.
        assertEquals(2, DataTestSupport.count("select count(*) from Image where _note_id = ?", String.valueOf(id)));

        // Cut everything into a new note; the emptied note is deleted.
        editor = EditorSupport.open(AgentActivity.createEditIntentWithLock(app, 1, (int) id, 0L, 0));
        selectAllThen(editor, R.id.tool_menu_select_cut);
        // Cutting every row leaves a single row behind, so the editor never has zero rows.
        assertEquals(1, rows(editor).getAdapter().getItemCount());
        assertEquals("alpha\nbuy milk\n[" + app.getString(R.string.picker_title) + "]\nfrom another app\nalpha\nbuy milk\n["
                + app.getString(R.string.picker_title) + "]\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        EditorSupport.back(editor);
        EditActivity other = EditorSupport.newNote();
        pasteInto(other, 0);
        // The new note's one starting row plus the seven cut rows.
        assertEquals(1 + 7, rows(other).getAdapter().getItemCount());
        EditorSupport.back(other);
        // The source note, emptied by the cut, is gone once its editor is left.
        assertEquals(0, DataTestSupport.count("select count(*) from Note where _id = ?", String.valueOf(id)));
        String otherId = EditorSupport.column("select _id from Note where _id <> ?", String.valueOf(id)).get(0);
        // Both to-do rows moved into the new note with the paste.
        assertEquals(2, DataTestSupport.count("select count(*) from ToDo where _note_id = ?", otherId));

        // Delete everything: the note is left empty and is deleted too.
        other = EditorSupport.open(AgentActivity.createEditIntentWithLock(app, 1, Integer.parseInt(otherId), 0L, 0));
        selectAllThen(other, R.id.tool_menu_select_del);
        // Delete, like cut, leaves a single row.
        assertEquals(1, rows(other).getAdapter().getItemCount());
        EditorSupport.back(other);
        assertEquals(0, DataTestSupport.count("select count(*) from Note"));
        assertEquals(app.getString(R.string.deleted_string), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds an event at the given list coordinates with zero down and event times.
     */
    private static MotionEvent touch(int action, int x, int y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** A selection marker is grabbed only where it is drawn, and auto-scroll at an edge ends with the selection. */
    @Test
    public void markersAreGrabbedWhereDrawnAndAutoScrollEndsWithTheSelection() throws Exception {
        EditorSupport.freshStart();
        Context app = DataTestSupport.app();
        String image = EditorSupport.picture(new File(app.getFilesDir(), "pics"), "p.jpg", 40, 120);
        long id = DataTestSupport.saveNote("alpha", "buy milk", image, null);
        EditActivity editor = EditorSupport.open(AgentActivity.createEditIntentWithLock(app, 1, (int) id, 0L, 0));
        SelectionRecyclerView list = (SelectionRecyclerView) rows(editor);
        // Every touch check below draws into this off-screen canvas first, because marker hit
        // areas follow the last drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        field(editor, 0).onTextContextMenuItem(android.R.id.selectAll);
        EditorSupport.settle();
        // The start marker is drawn on the first row, near the top left.
        list.draw(canvas);
        // (5, 30) lies on the start marker, so the list takes the touch; the UP below ends the
        // grab before the next check.
        assertTrue(list.onInterceptTouchEvent(list, touch(MotionEvent.ACTION_DOWN, 5, 30)));
        list.onTouchEvent(list, touch(MotionEvent.ACTION_UP, 5, 30));
        // Scrolled off, the first row and its marker are gone from there.
        list.scrollBy(0, list.getHeight());
        list.draw(canvas);
        // The same point after scrolling a full height holds no drawn marker, so the touch is not
        // taken.
        assertFalse(list.onInterceptTouchEvent(list, touch(MotionEvent.ACTION_DOWN, 5, 30)));
        list.onTouchEvent(list, touch(MotionEvent.ACTION_UP, 5, 30));

        // The marker held at the bottom edge scrolls the list until the selection ends.
        list.scrollBy(0, -list.getHeight());
        list.draw(canvas);
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 30));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 40));
        // Two pixels above the bottom edge is inside the auto-scroll zone. No UP follows, so only
        // ending the selection can stop the scroll.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, list.getHeight() - 2));
        // Leaving the editor ends the selection while the finger is still held down.
        EditorSupport.back(editor);
        int offset = list.computeVerticalScrollOffset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An unchanged offset after a simulated second shows the auto-scroll stopped when the
        // selection ended.
        assertEquals(offset, list.computeVerticalScrollOffset());
    }
}
