/*
 * Builds a sync conflict straight in the database and drives the conflict screen through each way
 * of settling it. conflict() saves two notes, rewrites the second so it shares the first's random
 * id, is flagged as the conflict copy and is dated 500, then opens the screen for the local id.
 * The tests tap the screen's buttons and dialog rows, then read the Note table through notes() and
 * flag() to see which row survived and whether the flag was cleared. Each test starts from an
 * empty database, and the local and cloud fields are overwritten by every call to conflict().
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Sync conflict: keep both, keep local, keep cloud, browse either copy; a conflict copy read-only with replace. */
@RunWith(RobolectricTestRunner.class)
public class ScreenConflictTest {
    /**
     * Row ids of the pair made by the latest conflict() call.
     */
    private long local;
    private long cloud;

    @Before
    public void emptyDatabase() {
        DataTestSupport.freshDatabase();
    }

    /** A local note and the cloud copy sync stored beside it: same random id, marked as the conflict copy, dated 500. */
    private AgentActivity conflict(String localText, String cloudText) {
        // Both rows start as ordinary notes; only the update below turns the second into the
        // conflict copy.
        local = DataTestSupport.saveNote(localText, null, null, null);
        cloud = DataTestSupport.saveNote(cloudText, null, null, null);
        DatabaseHelper.getDatabase().execSQL("update Note set _random_id = ?, _is_conflict = 1, _date = 500 where _id = ?",
                new Object[]{NoteRepository.getRandomIdById(String.valueOf(local)), cloud});
        AgentActivity screen = open(AgentActivity.class, AgentActivity.createFragmentIntentWithId(DataTestSupport.app(), 10, (int) local));
        List<String> shown = texts(screen);
        // The list of shown texts is the failure message, so a failed check shows what was on
        // screen.
        assertTrue(shown.toString(), shown.contains(localText) && shown.contains(cloudText));
        return screen;
    }

    /**
     * 1 while the row exists and 0 once it has been deleted.
     */
    private static int notes(long id) {
        return DataTestSupport.count("select count(*) from Note where _id = ?", String.valueOf(id));
    }

    /**
     * The row's _is_conflict value, read through the count helper as a single number; 0 means the
     * copy is no longer marked.
     */
    private static int flag(long id) {
        return DataTestSupport.count("select _is_conflict from Note where _id = ?", String.valueOf(id));
    }

    @Test
    public void browseEitherCopyAndReplaceFromIt() {
        AgentActivity screen = conflict("local draft", "cloud draft");
        screen.findViewById(R.id.local_click_view).performClick();
        // The default true makes a missing extra fail the check, so the local copy must be opened
        // with "ctl" explicitly false.
        assertFalse(nextStarted().getBooleanExtra("ctl", true));
        screen.findViewById(R.id.cloud_click_view).performClick();
        Intent cloudView = nextStarted();
        // A -1 default fails both checks when an extra is missing; the int id is widened to long
        // to compare with cloud.
        assertEquals(3, cloudView.getIntExtra("_tag", -1));
        assertEquals(cloud, cloudView.getIntExtra("_could_id", -1));

        AgentActivity browse = open(AgentActivity.class, cloudView);
        assertTrue(texts(browse).contains("cloud draft"));
        // Replacing from the cloud copy deletes the local row, unmarks the cloud row and finishes
        // both the browse screen and the conflict screen.
        tapMenu(browse, R.id.browse_menu_replace);
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(browse.getString(R.string.drive_replace_could)));
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals(0, notes(local));
        assertEquals(0, flag(cloud));
        assertTrue(browse.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keepBothLocalOrCloud() {
        AgentActivity screen = conflict("mine", "theirs");
        // Read before keeping both, to show afterwards that the local note was given a new random
        // id.
        String random = NoteRepository.getRandomIdById(String.valueOf(local));
        screen.findViewById(R.id.conflict_keep).performClick();
        assertTrue(screen.isFinishing());
        // Keep both leaves both rows, unflags the cloud one and re-ids the local one, so the two
        // no longer share a random id.
        assertEquals(1, notes(local));
        assertEquals(0, flag(cloud));
        assertFalse(random.equals(NoteRepository.getRandomIdById(String.valueOf(local))));
        assertEquals(1, notes(cloud));

        screen = conflict("mine 2", "theirs 2");
        screen.findViewById(R.id.conflict_replace).performClick();
        // The replace dialog's share_by_text row keeps the local note: the cloud row goes and the
        // local upload date takes the cloud copy's 500.
        tapInDialog(R.id.share_by_text);
        assertEquals(0, notes(cloud));
        assertEquals(500, DataTestSupport.count("select _upload_date from Note where _id = ?", String.valueOf(local)));
        assertTrue(screen.isFinishing());

        screen = conflict("mine 3", "theirs 3");
        screen.findViewById(R.id.conflict_replace).performClick();
        // The share_by_img row keeps the cloud copy instead: the local row is deleted and the
        // cloud row is unflagged.
        tapInDialog(R.id.share_by_img);
        assertEquals(0, notes(local));
        assertEquals(0, flag(cloud));
        assertTrue(screen.isFinishing());
    }
}
