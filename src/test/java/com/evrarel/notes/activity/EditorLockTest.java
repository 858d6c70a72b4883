/*
 * Checks the editor's lock toggle under each protection type set through
 * FingerprintUtils.setProtectedType. Type 0 needs nothing, type 2 starts a PIN screen whose result
 * is fed back by hand, and type 1 opens the fingerprint dialog, driven through the shadowed
 * manager. The outcome is read from the toolbar icon's source drawable, the latest toast, the
 * key_lock_notes column and the update_note broadcast sent after the editor is left. The last
 * argument of createEditIntentWithLock is 1 here whenever the note is already locked.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;

import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.unlock.UnlockActivity;
import com.evrarel.unlock.UnlockHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Lock a note; unlocking asks for what the protection type says (none, fingerprint, app lock 4132). */
public class EditorLockTest extends EditorTestBase {

    private boolean lockIconIs(int drawable) {
        // Compares the resource id the icon was created from, because two drawable instances of
        // the same resource do not compare equal.
        return shadowOf(activity.toolbar.getMenu().findItem(R.id.tool_menu_lock).getIcon()).getCreatedFromResId() == drawable;
    }

    private static long lockedNote() {
        long id = DataTestSupport.saveNote("Secret", null, null, null);
        // The update has no where clause, so it marks every Note row; each test here saves only
        // one note.
        DatabaseHelper.getDatabase().execSQL("update Note set key_lock_notes = 1");
        return id;
    }

    private int lockColumn() {
        // Reads the column's value through the count helper, so the result is meaningful only
        // while exactly one note exists.
        return DataTestSupport.count("select key_lock_notes from Note");
    }

    /** Locking is stored and announced; with no protection, unlocking needs nothing. */
    @Test
    public void lockAndUnlockWithoutProtection() throws Exception {
        long id = DataTestSupport.saveNote("Secret", null, null, null);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        assertTrue(lockIconIs(R.drawable.edit_toolbar_unlock_style));
        menu(R.id.tool_menu_lock);
        assertEquals(app.getString(R.string.note_locked_success), ShadowToast.getTextOfLatestToast());
        assertTrue(lockIconIs(R.drawable.edit_toolbar_lock_style));
        back();
        // The broadcast comes after the editor is left, not on the click, so the test polls for
        // it.
        waitFor(() -> broadcast("update_note") != null);
        assertEquals(1, lockColumn());
        // The extra is 1 after locking and 2 after unlocking, as the later assertion shows.
        assertEquals(1, broadcast("update_note").getIntExtra("<LOCK_MARK", -1));

        // Cleared so the wait below finds the unlock broadcast and not the earlier lock one.
        shadowOf(app).clearBroadcastIntents();
        FingerprintUtils.setProtectedType(app, 0);
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 1));
        assertTrue(lockIconIs(R.drawable.edit_toolbar_lock_style));
        menu(R.id.tool_menu_lock);
        assertEquals(app.getString(R.string.note_locked_unlock_success), ShadowToast.getTextOfLatestToast());
        back();
        waitFor(() -> broadcast("update_note") != null);
        assertEquals(0, lockColumn());
        assertEquals(2, broadcast("update_note").getIntExtra("<LOCK_MARK", -1));
    }

    /** App lock: the PIN screen is started for request 4132; a wrong PIN keeps the note locked, the right one opens it. */
    @Test
    public void unlockWithAppLockPin() throws Exception {
        FingerprintUtils.setProtectedType(app, 2);
        UnlockHelper.savePin(app, "2580");
        long id = lockedNote();
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 1));
        menu(R.id.tool_menu_lock);
        // The editor starts the PIN screen and keeps the locked icon until that screen's result
        // arrives.
        Intent pinScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), pinScreen.getComponent().getClassName());
        assertTrue(lockIconIs(R.drawable.edit_toolbar_lock_style));

        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class, pinScreen).setup();
        ((EditText) unlock.get().findViewById(R.id.unlock_pin_input)).setText("1111");
        unlock.get().findViewById(R.id.unlock_ok).performClick();
        assertFalse(unlock.get().isFinishing());
        ((EditText) unlock.get().findViewById(R.id.unlock_pin_input)).setText("2580");
        unlock.get().findViewById(R.id.unlock_ok).performClick();
        assertTrue(unlock.get().isFinishing());
        // Robolectric does not carry results between activities by itself, so the PIN screen's
        // result code and intent are handed to the editor here.
        shadowOf(activity).receiveResult(pinScreen, shadowOf(unlock.get()).getResultCode(), shadowOf(unlock.get()).getResultIntent());
        settle(100);
        assertEquals(app.getString(R.string.note_locked_unlock_success), ShadowToast.getTextOfLatestToast());
        assertTrue(lockIconIs(R.drawable.edit_toolbar_unlock_style));
        back();
        waitFor(() -> broadcast("update_note") != null);
        assertEquals(0, lockColumn());
    }

    /** Fingerprint: the scanner dialog opens; a failed scan leaves the note locked, a good one unlocks it. */
    @Test
    public void unlockWithFingerprint() throws Exception {
        FingerprintUtils.setProtectedType(app, 1);
        ShadowFingerprintManager scanner = Shadow.extract(app.getSystemService(FingerprintManager.class));
        scanner.setIsHardwareDetected(true);
        scanner.setHasEnrolledFingerprints(true);
        long id = lockedNote();
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 1));
        menu(R.id.tool_menu_lock);
        scanner.authenticationFails();
        settle(100);
        assertTrue(lockIconIs(R.drawable.edit_toolbar_lock_style));
        scanner.authenticationSucceeds();
        // Settles far longer after the good scan than after the failure, so delayed work before
        // the unlock has run.
        settle(1200);
        assertEquals(app.getString(R.string.note_locked_unlock_success), ShadowToast.getTextOfLatestToast());
        assertTrue(lockIconIs(R.drawable.edit_toolbar_unlock_style));
        // No PIN screen is started on the fingerprint path.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
