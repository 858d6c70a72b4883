/*
 * Drives the settings screen's rows and checks the stored preferences, the toasts, the started
 * activities and services, and the Note table they leave behind. Tapping goes through
 * ScreenSupport.tapText, which clicks the row that shows a text and settles the threads it starts.
 * signIn() answers the account chooser that the cloud-sync row starts for a result, so a sync
 * switch is tap, answer, and a confirm dialog when the account changes. The backup test deletes
 * the backup file first, so the first import sees none, then exports and imports again into an
 * emptied database.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.service.RestoreService;
import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings rows, and the backup's screen path: export all notes to the encrypted backup file, then import it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSettingsTest {

    /**
     * The settings screen, opened and settled afresh on each call.
     */
    private static AgentActivity settings() {
        return open(AgentActivity.class, AgentActivity.createFragmentIntent(DataTestSupport.app(), 8));
    }

    /** The account chooser (the sign-in stand-in) answers with the account. */
    private static void signIn(AgentActivity screen, String email) {
        // Takes the chooser request the screen started for a result and answers it RESULT_OK with
        // the account name extra that AccountManager uses.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        settle();
    }

    @Test
    public void settingsRows() {
        DataTestSupport.freshDatabase();
        AgentActivity screen = settings();
        // The defaults the rows show before anything is changed.
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Medium", "None", "Off", "MixNote v1.0")));

        tapText(screen.getWindow().getDecorView(), "Text size");
        RecyclerView sizes = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.text_size_list_view);
        // Each size row has its own check box; tapping Large's box saves the choice, closes the
        // dialog and updates the row's text.
        row(sizes, "Large").findViewById(R.id.text_size_check_box).performClick();
        settle();
        // The default 1 differs from the expected 2, so a value that was never stored fails the
        // check.
        assertEquals(2, AppUtils.getPrefInt(screen, "text_size", 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(screen).contains("Large"));

        tapText(screen.getWindow().getDecorView(), "Protection");
        assertEquals(AdvanceProtectActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapText(screen.getWindow().getDecorView(), "About");
        assertEquals(9, nextStarted().getIntExtra("extra_fragment", -1));

        tapText(screen.getWindow().getDecorView(), "Shake to record calls");
        // Each read's default is the opposite of the expected value, so a key that was never
        // written fails; two taps toggle on, then off.
        assertTrue(AppUtils.getPrefBoolean(screen, "call_shake_key", false));
        tapText(screen.getWindow().getDecorView(), "Shake to record calls");
        assertFalse(AppUtils.getPrefBoolean(screen, "call_shake_key", true));

        // cloud sync: sign-in cancelled, then signed in, then off, then on with another account
        String cloud = screen.getString(R.string.could_note_title);
        tapText(screen.getWindow().getDecorView(), cloud);
        // A cancelled chooser comes back with no data: the sync preference stays off and a failure
        // toast is shown.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(screen.getString(R.string.drive_connect_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.getPrefBoolean(screen, "could_note_key", true));

        tapText(screen.getWindow().getDecorView(), cloud);
        signIn(screen, "me@example.com");
        assertTrue(AppUtils.getPrefBoolean(screen, "could_note_key", false));
        assertEquals(screen.getString(R.string.drive_connect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen).contains("Synced with me@example.com"));
        // A successful sign-in also starts RestoreService, read from the application's queue of
        // started services.
        assertEquals(RestoreService.class.getName(), shadowOf(DataTestSupport.app()).getNextStartedService().getComponent().getClassName());

        tapText(screen.getWindow().getDecorView(), cloud);
        assertFalse(AppUtils.getPrefBoolean(screen, "could_note_key", true));
        assertTrue(texts(screen).contains("Off"));

        // A saved note lets the account switch show what it does to local notes: after confirming,
        // the Note table is empty and the new address is stored.
        DataTestSupport.saveNote("of me", null, null, null);
        tapText(screen.getWindow().getDecorView(), cloud);
        signIn(screen, "you@example.com");
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals(0, DataTestSupport.count("select count(*) from Note"));
        assertEquals("you@example.com", AppUtils.getPrefString(screen, "account_email", ""));
        assertTrue(texts(screen).contains("Synced with you@example.com"));

        // and a second switch keeps the account chosen this time
        tapText(screen.getWindow().getDecorView(), cloud);
        tapText(screen.getWindow().getDecorView(), cloud);
        signIn(screen, "them@example.com");
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals("them@example.com", AppUtils.getPrefString(screen, "account_email", ""));
    }

    @Test
    public void exportThenImportBringsTheNotesBack() {
        DataTestSupport.freshDatabase();
        // Export and import reach the storage root, so both storage permissions are granted before
        // the screen opens.
        shadowOf(DataTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File backup = new File(AppUtils.storageRoot, "MixNote/backup/backup_data.dat");
        // Removes a file left by an earlier run, so the first import finds nothing.
        backup.delete();
        DataTestSupport.saveNote("alpha", "buy milk", null, null);
        DataTestSupport.saveNote("beta", null, null, null);
        AgentActivity screen = settings();

        tapText(screen.getWindow().getDecorView(), "Import backup");
        // With no backup file, import shows the not-found toast and leaves the two notes
        // untouched.
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals(screen.getString(R.string.import_data_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(2, DataTestSupport.count("select count(*) from Note"));

        tapText(screen.getWindow().getDecorView(), "Export backup");
        assertEquals(screen.getString(R.string.export_data_success), ShadowToast.getTextOfLatestToast());
        assertTrue(backup.isFile());

        // The emptied database proves the notes come back from the file and not from what was
        // still stored.
        DataTestSupport.freshDatabase();
        tapText(screen.getWindow().getDecorView(), "Import backup");
        tapInDialog(R.id.confirm_dialog_positive);
        assertEquals(screen.getString(R.string.import_data_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DataTestSupport.count("select count(*) from Note where _home_content like 'alpha%'"));
        assertEquals(1, DataTestSupport.count("select count(*) from Note where _home_content like 'beta%'"));
        assertEquals(1, DataTestSupport.count("select count(*) from ToDo where _todo_content like '%buy milk'"));
        assertTrue(backup.isFile());
    }
}
