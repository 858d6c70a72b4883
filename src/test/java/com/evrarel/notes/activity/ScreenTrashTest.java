/*
 * Exercises the trash list shown by AgentActivity: a trashed note opens read-only in a second
 * AgentActivity and is restored from its menu, an empty selection only shows a toast, a permanent
 * delete removes the row and queues the note's cloud id, and a restore empties the list. The trash
 * activity is held in an ActivityController, so it can be stopped while the browse screen is open
 * and restarted afterwards to reload. Notes are trashed through the same repository call the app
 * uses.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Trash (list, restore, delete for good with the cloud copies queued) and a trashed note read-only with restore. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrashTest {

    /**
     * Saves a plain note and moves it to the trash with NoteRepository.updateRecoverState. The id
     * is returned so the test can query the row later.
     */
    private static long trashed(String text) {
        long id = DataTestSupport.saveNote(text, null, null, null);
        NoteRepository.updateRecoverState(0, String.valueOf(id));
        return id;
    }

    private static int recover(long id) {
        // Reads _recover for one note. The test expects 0 both for a note never trashed and for
        // one that has been restored.
        return DataTestSupport.count("select _recover from Note where _id = ?", String.valueOf(id));
    }

    private static boolean deleting() {
        // Scans every live thread's stack for a frame inside TrashNoteAdapter, taken to mean the
        // background delete hasn't finished yet.
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().startsWith("com.evrarel.notes.adapter.TrashNoteAdapter")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void restoreAndDeleteForGood() throws Exception {
        DataTestSupport.freshDatabase();
        // The flag under could_note_key must be on for deleting a note with a _drive_id to queue a
        // service with that id.
        AppUtils.putPref(DataTestSupport.app(), "could_note_key", true);
        long kept = DataTestSupport.saveNote("still here", null, null, null);
        long memo = trashed("memo");
        long draft = trashed("draft");
        long list = trashed("old list");
        // Only draft gets a drive id, so the queued "del" list later holds exactly "drive-1".
        DatabaseHelper.getDatabase().execSQL("update Note set _drive_id = 'drive-1' where _id = ?", new Object[]{draft});

        ActivityController<AgentActivity> controller = start(AgentActivity.class,
                AgentActivity.createFragmentIntentWithLock(DataTestSupport.app(), 3, false));
        AgentActivity trash = controller.get();
        RecyclerView rows = (RecyclerView) trash.findViewById(R.id.recoverRecyclerView);
        assertTrue(texts(rows).containsAll(Arrays.asList("memo", "draft", "old list")));
        assertFalse(texts(rows).contains("still here"));

        // A trashed note opens read-only and is restored from its menu
        row(rows, "memo").performClick();
        Intent browseIntent = nextStarted();
        // The trash screen is paused and stopped while the browse screen is in front. Restarting
        // and resuming it below makes it reload without memo.
        controller.pause().stop();
        AgentActivity browse = open(AgentActivity.class, browseIntent);
        assertTrue(texts(browse).contains("memo"));
        // Clearing the record first ensures that the next started service comes from this restore.
        shadowOf(DataTestSupport.app()).clearStartedServices();
        tapMenu(browse, R.id.browse_menu_trash);
        assertTrue(browse.isFinishing());
        assertEquals(0, recover(memo));
        assertEquals(RestoreService.class.getName(), shadowOf(DataTestSupport.app()).getNextStartedService().getComponent().getClassName());
        controller.restart().resume();
        settle();
        assertFalse(texts(rows).contains("memo"));

        // nothing selected: delete only says so
        tapMenu(trash, R.id.recover_menu_control);
        // Delete with no row selected shows the recover_note_null toast and touches no data.
        tapActionMode(trash, R.id.delete_note);
        assertEquals(trash.getString(R.string.recover_note_null), ShadowToast.getTextOfLatestToast());

        row(rows, "draft").performClick();
        tapActionMode(trash, R.id.delete_note);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        // Until the main thread takes the result, the list still holds the rows it shows.
        while (DataTestSupport.count("select count(*) from Note where _id = ?", String.valueOf(draft)) != 0 || deleting()) {
            Thread.sleep(10);
        }
        assertEquals(2, rows.getAdapter().getItemCount());
        settle();
        assertEquals(0, DataTestSupport.count("select count(*) from Note where _id = ?", String.valueOf(draft)));
        Intent queued = shadowOf(DataTestSupport.app()).getNextStartedService();
        // The queued service carries _tag 2 and the deleted drive ids under "del".
        assertEquals(2, queued.getIntExtra("_tag", -1));
        assertEquals(Arrays.asList("drive-1"), queued.getStringArrayListExtra("del"));
        assertEquals(Arrays.asList("old list"), texts(rows).subList(0, 1));

        // A long click also starts selection mode. Restoring the last trashed note leaves the list
        // empty, so the recoverNull view shows.
        row(rows, "old list").performLongClick();
        tapActionMode(trash, R.id.recover_note);
        assertEquals(0, recover(list));
        assertEquals(0, recover(kept));
        assertEquals(View.VISIBLE, trash.findViewById(R.id.recoverNull).getVisibility());
    }
}
