/*
 * Drives the lock screen through its own views. Before each test a PIN is stored; the test then
 * types a PIN into the input and presses the OK button. The outcome is read from whether the
 * activity is finishing, from the error view, and from the result code, which is also passed
 * through UnlockHelper.checkResult with request code 4132. A third test sets the protected type
 * through FingerprintUtils and checks what UnlockHelper.requestUnlock returns and whether it
 * starts UnlockActivity.
 */
package com.evrarel.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.mixnote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app-lock screen (request 4132): the right PIN passes, a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {
    private UnlockActivity activity;

    @Before
    public void setUp() {
        // The PIN is stored before the activity is built, so it is already there whether the
        // screen reads it at setup or on click.
        UnlockHelper.savePin(RuntimeEnvironment.getApplication(), "2580");
        ActivityController<UnlockActivity> controller = Robolectric.buildActivity(UnlockActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Types the PIN and presses OK, the same path a user takes; setText replaces the text, so a
     * second call does not add to the first entry.
     */
    private void enter(String pin) {
        ((EditText) activity.findViewById(R.id.unlock_pin_input)).setText(pin);
        activity.findViewById(R.id.unlock_ok).performClick();
    }

    @Test
    public void wrongPinStaysAndShowsError() {
        enter("1111");
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unlock_error).getVisibility());
        // checkResult gets the code the activity holds after a wrong entry only, and must refuse
        // it.
        assertFalse(UnlockHelper.checkResult(4132, shadowOf(activity).getResultCode(), null));
    }

    @Test
    public void rightPinPasses() {
        // A wrong try comes first to show that a failed attempt does not block a later correct
        // one.
        enter("1111");
        enter("2580");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(UnlockHelper.checkResult(4132, shadowOf(activity).getResultCode(), null));
    }

    @Test
    public void requestUnlockStartsTheScreenOnlyForAppLock() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so requestUnlock receives a fragment that is
        // already added to the host.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();

        FingerprintUtils.setProtectedType(host, 0);
        assertTrue(UnlockHelper.requestUnlock(host, fragment, "key_lock_notes") != 0);
        assertNull(shadowOf(host).getNextStartedActivity());

        FingerprintUtils.setProtectedType(host, 2);
        // With type 2 the call returns 0, and the started activity checked next is the lock
        // screen.
        assertEquals(0, UnlockHelper.requestUnlock(host, fragment, "key_lock_notes"));
        assertEquals(UnlockActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
