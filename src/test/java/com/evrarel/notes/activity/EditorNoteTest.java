package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** New notes, existing notes, copy, delete: the editor opened by AgentActivity's intents. */
public class EditorNoteTest extends EditorTestBase {

    /**
     * Writes a blank 60x40 ARGB bitmap as a PNG into the app's files directory and returns the
     * file, so the image intents get a picture that really decodes.
     */
    private File png(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** A blank note typed in is stored on back and announced. */
    @Test
    public void blankNoteTypedInIsSavedOnBack() throws Exception {
        // A -1 in the note position opens a blank new note, which starts with exactly one row.
        open(AgentActivity.createEditIntent(app, 0, -1));
        assertEquals(1, adapter().getItemCount());
        row(0).setText("Buy milk");
        back();
        // The save is asynchronous; the create_note broadcast is the sign that the row exists.
        waitFor(() -> broadcast("create_note") != null);
        // The stored home content gets a trailing newline, so "Buy milk" is kept as "Buy milk\n".
        assertEquals("Buy milk\n", string("select _home_content from Note"));
        long id = Long.parseLong(string("select _id from Note"));
        // The broadcast carries the _id of the row just inserted.
        assertEquals(id, broadcast("create_note").getLongExtra("_id", 0));
        assertTrue(broadcasts().contains("com.evrarel.notes.widget.action.APPWIDGET_REFRESH"));
        assertEquals(app.getString(R.string.saved_string), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The harmless mistake: a note left empty is not kept. */
    @Test
    public void emptyNoteIsNotKept() throws Exception {
        open(AgentActivity.createEditIntent(app, 0, -1));
        // Whitespace alone counts as empty.
        row(0).setText("   ");
        back();
        // No create_note broadcast follows a discarded note, so the tag refresh broadcast is what
        // marks the end of the back handling.
        waitFor(() -> broadcasts().contains("com.evrarel.notes.activity.tag.refresh"));
        assertEquals(0, DataTestSupport.count("select count(*) from Note"));
        assertFalse(broadcasts().contains("create_note"));
    }

    /** Shared text and a tag from the home list; saved when the editor goes to the background. */
    @Test
    public void contentAndTagExtrasAreSavedOnPause() throws Exception {
        long tag = insertTag("work");
        // Passes a tag id and shared text through the intent, as another app's share or a tag list
        // would.
        Intent intent = AgentActivity.createEditIntentWithTagContent(app, 0, -1, tag, "from another app");
        open(intent);
        // The shared text goes into the last row.
        assertEquals("from another app", row(adapter().getItemCount() - 1).getText().toString());
        assertEquals(1, activity.getSelectedTags().size());
        // Only a pause, with no back key: going to the background must be enough to save.
        controller.pause();
        waitFor(() -> DataTestSupport.count("select count(*) from Note") == 1);
        assertEquals("from another app\n", string("select _home_content from Note"));
        // Tag ids are stored wrapped in commas, so tag 3 is kept as ",3,".
        assertEquals("," + tag + ",", string("select _tag_id from Note"));
    }

    /** A voice memo and pictures handed over by the home screen become Voice and Image rows. */
    @Test
    public void voiceAndImageExtrasBecomeRows() throws Exception {
        // Creates a file standing in for a recorded memo, whose path the voice intent carries.
        File voice = DataTestSupport.file(app.getFilesDir().getPath(), "memo.amr", "amr");
        open(AgentActivity.createEditIntentWithVoice(app, 0, -1, -1, voice.getPath()));
        // The toolbar's home button saves and leaves like the back key.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> broadcast("create_note") != null);
        assertEquals(voice.getPath(), string("select _voicePath from Voice"));
        // The Voice row points at the note created in the same save.
        assertEquals(string("select _id from Note"), string("select _note_id from Voice"));

        // Permissions are granted before the image intents, since the editor reads those files
        // from storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File a = png("a.png"), b = png("b.png");
        // Two paths in one intent give two picture rows in one note.
        open(AgentActivity.createEditIntentWithImages(app, 0, -1, -1, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath()))));
        waitFor(() -> adapter().getItemCount() == 2);
        back();
        waitFor(() -> DataTestSupport.count("select count(*) from Note") == 2);
        // Both paths end up in the Image table; this is the second note.
        assertEquals(2, DataTestSupport.count("select count(*) from Image where _image in (?, ?)", a.getPath(), b.getPath()));

        open(AgentActivity.createEditIntentWithImage(app, 0, -1, -1, b.getPath(), null));
        waitFor(() -> adapter().getItemCount() == 2);
        // The single picture is placed as the first row, with item type 1.
        assertEquals(1, adapter().getItems().get(0).type);
        back();
        waitFor(() -> DataTestSupport.count("select count(*) from Note") == 3);
        // Three notes so far: two pictures in the second note and one in the third.
        assertEquals(3, DataTestSupport.count("select count(*) from Image"));

        // A shared file that is no picture gives a toast and no row.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A file named .png whose bytes are the text "hello", which will not decode once invalid
        // image data is refused.
        File text = DataTestSupport.file(app.getFilesDir().getPath(), "not-a-picture.png", "hello");
        open(AgentActivity.createEditIntentWithImage(app, 0, -1, -1, text.getPath(), null));
        waitFor(() -> app.getString(R.string.image_null).equals(ShadowToast.getTextOfLatestToast()));
        // The failed picture adds no row of any kind.
        assertEquals(0, adapter().getItemCount());

        // A new voice memo is stored once, however often the note is saved.
        open(AgentActivity.createEditIntentWithVoice(app, 0, -1, -1, voice.getPath()));
        // The first pause saves the fourth note together with its memo.
        controller.pause();
        waitFor(() -> DataTestSupport.count("select count(*) from Note") == 4);
        // A second pause saves the same note again; there is no broadcast to wait on, so the
        // looper simply runs for 500 ms.
        controller.resume().pause();
        settle(500);
        // Two Voice rows: one from the first note of this test and one from this note, not two.
        assertEquals(2, DataTestSupport.count("select count(*) from Voice"));
    }

    /** An existing note opens with its rows; an edit, Enter and a delete at a line start are saved. */
    @Test
    public void existingNoteIsEditedAndUpdated() throws Exception {
        // Stores a note with one text line and one to-do item, "Beta".
        long id = DataTestSupport.saveNote("Alpha", "Beta", null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        assertEquals(2, adapter().getItemCount());
        assertEquals("Alpha", row(0).getText().toString());
        // The to-do row's text carries the prefix shown before its item text.
        assertEquals("<TODO_MARK Beta", row(1).getText().toString());

        row(0).setText("Alpha and more");
        // The caret goes to the end of the to-do row, so Enter splits off a new empty row below
        // instead of cutting text.
        row(1).setSelection(row(1).length());
        key(row(1), KeyEvent.KEYCODE_ENTER);
        assertEquals(3, adapter().getItemCount());
        row(2).setText("Gamma");
        // The caret at position 0 of the third row makes DEL join that row onto the one above.
        row(2).setSelection(0);
        key(row(2), KeyEvent.KEYCODE_DEL);
        // The join is finished through work posted to the main looper, so it runs for 1.2 s before
        // the rows are counted.
        settle(1200);
        assertEquals(2, adapter().getItemCount());
        assertEquals("<TODO_MARK BetaGamma", row(1).getText().toString());
        // The caret sits at the join, just after the old text of row 1.
        assertEquals("<TODO_MARK Beta".length(), row(1).getSelectionStart());

        back();
        waitFor(() -> broadcast("update_note") != null);
        assertEquals(id, broadcast("update_note").getLongExtra("_id", 0));
        // The lock value given to the intent (0) comes back in the update broadcast.
        assertEquals(0, broadcast("update_note").getIntExtra("<LOCK_MARK", -1));
        assertEquals(1, DataTestSupport.count("select count(*) from Note"));
        assertEquals("<_content,Alpha and more><_todo," + string("select _id from ToDo") + ">", string("select _content from Note"));
        assertEquals("BetaGamma", string("select _todo_content from ToDo where _note_id = ?", String.valueOf(id)));
    }

    /** A delete at a row start in a scrolled long note puts the caret in the row above at once. */
    @Test
    public void deleteAtARowStartInAScrolledNoteFocusesTheRowAbove() throws Exception {
        long id = DataTestSupport.saveNote("Line 0", null, null, null);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            content.append("<_content,Line ").append(i).append(">");
        }
        DatabaseHelper.getDatabase().execSQL("update Note set _content = ? where _id = ?", new Object[]{content.toString(), id});
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        ((LinearLayoutManager) rows().getLayoutManager()).scrollToPositionWithOffset(3, 0);
        settle(100);
        row(5).requestFocus();
        row(5).setSelection(0);
        // The view of row 4 is kept before the delete, so the focus check looks at that same view.
        EditText above = row(4);
        // Only ACTION_DOWN is sent, through the input connection as a soft keyboard does.
        row(5).onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Checked before the looper runs: the focus must move at once, not only after posted work.
        assertTrue(above.hasFocus());
        settle(100);
        // Once the looper has run, row 4 holds both texts joined, with nothing between them.
        assertEquals("Line 4Line 5", row(4).getText().toString());
    }

    /** Saving rules for new and existing notes: leaving the app unchanged and coming back does not stop the next edit from being saved. */
    @Test
    public void editAfterAnUnchangedPauseIsStillSaved() throws Exception {
        long id = DataTestSupport.saveNote("Before", null, null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        // Leaves and returns with nothing changed, so the pause has nothing new to save.
        controller.pause().resume();
        settle(300);
        row(0).setText("After");
        back();
        waitFor(() -> broadcast("update_note") != null);
        // The edit made after that round trip still reaches the database.
        assertEquals("<_content,After>", string("select _content from Note"));
    }

    /** The whole note is copied as a new note, stored on the next save next to the original. */
    @Test
    public void copyMakesANewNote() throws Exception {
        long id = DataTestSupport.saveNote("Original", "Task", null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        // The copy is announced with a toast; nothing is stored until the next save.
        menu(R.id.tool_menu_copy);
        waitFor(() -> app.getString(R.string.copy_success).equals(ShadowToast.getTextOfLatestToast()));
        back();
        waitFor(() -> DataTestSupport.count("select count(*) from Note") == 2);
        // The copy is whichever Note row is not the original.
        long copy = Long.parseLong(string("select _id from Note where _id != ?", String.valueOf(id)));
        assertEquals(string("select _home_content from Note where _id = ?", String.valueOf(id)),
                string("select _home_content from Note where _id = ?", String.valueOf(copy)));
        assertEquals(2, DataTestSupport.count("select count(*) from ToDo where _todo_content = 'Task'"));
        assertEquals(1, DataTestSupport.count("select count(*) from ToDo where _note_id = ?", String.valueOf(copy)));
        assertEquals(1, DataTestSupport.count("select count(*) from ToDo where _note_id = ?", String.valueOf(id)));
    }

    /** The note goes to the trash and the lists hear of it; an unsaved new note just closes. */
    @Test
    public void deleteMovesTheNoteToTheTrash() throws Exception {
        long id = DataTestSupport.saveNote("Old", null, null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        // Deleting an existing note finishes the editor.
        menu(R.id.tool_menu_del);
        waitFor(() -> activity.isFinishing());
        // The query selects _recover itself, so the 1 asserted is that note's trash flag, not a
        // count.
        assertEquals(1, DataTestSupport.count("select _recover from Note where _id = ?", String.valueOf(id)));
        assertTrue(broadcasts().contains("del_note"));

        // Clears the broadcasts recorded so far, so the check below sees only what the unsaved
        // note sends.
        shadowOf(app).clearBroadcastIntents();
        open(AgentActivity.createEditIntent(app, 0, -1));
        row(0).setText("never kept");
        // Delete on a never-saved note with typed text.
        menu(R.id.tool_menu_del);
        waitFor(() -> activity.isFinishing());
        // Runs the rest of the lifecycle, so any save hooked to pause or destroy would have its
        // chance to store the text.
        controller.pause().stop().destroy();
        settle(300);
        // Only the trashed note from the first half remains; the typed text was never stored.
        assertEquals(1, DataTestSupport.count("select count(*) from Note"));
        assertFalse(broadcasts().contains("del_note"));
    }

    /**
     * Inserts a live (_recover 0) tag named as given and returns its row id.
     */
    private long insertTag(String name) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("_tag", name);
        v.put("_recover", 0);
        return com.evrarel.notes.data.DatabaseHelper.getDatabase().insert("Tag", null, v);
    }
}
