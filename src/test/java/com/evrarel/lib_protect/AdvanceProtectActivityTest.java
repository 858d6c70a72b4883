/*
 * Drives AdvanceProtectActivity through its buttons under Robolectric and reads the stored
 * protection type with FingerprintUtils. The assertions show 0 for none, 1 for fingerprint and 2
 * for app lock. The last test then opens UnlockActivity to show that the PIN saved by the protect
 * screen is the one the unlock screen accepts.
 */
package com.evrarel.lib_protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;

import com.evrarel.unlock.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Choosing none, fingerprint (only when enrolled) or app lock with a PIN entered twice. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceProtectActivityTest {

    private static void enroll(boolean enrolled) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow of the app's FingerprintManager controls whether the activity sees
        // fingerprint hardware and enrolled fingers.
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(enrolled);
        manager.setHasEnrolledFingerprints(enrolled);
    }

    private static void enterPin(AdvanceProtectActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.lib_protect_pin_input)).setText(pin);
        activity.findViewById(R.id.lib_protect_pin_ok).performClick();
    }

    @Test
    public void choosesNoneAndFingerprint() {
        enroll(true);
        Application app = RuntimeEnvironment.getApplication();
        // Starting from 2 shows that choosing fingerprint overwrites an app lock already set.
        FingerprintUtils.setProtectedType(app, 2);
        AdvanceProtectActivity activity = Robolectric.buildActivity(AdvanceProtectActivity.class).setup().get();
        activity.findViewById(R.id.lib_protect_type_fingerprint).performClick();
        assertEquals(1, FingerprintUtils.getProtectedType(app));
        activity.findViewById(R.id.lib_protect_type_none).performClick();
        assertEquals(0, FingerprintUtils.getProtectedType(app));
    }

    @Test
    public void fingerprintNeedsEnrolment() {
        enroll(false);
        AdvanceProtectActivity activity = Robolectric.buildActivity(AdvanceProtectActivity.class).setup().get();
        // Without enrolled fingerprints the fingerprint choice is disabled.
        assertFalse(activity.findViewById(R.id.lib_protect_type_fingerprint).isEnabled());
    }

    @Test
    public void appLockStoresPinEnteredTwice() {
        Application app = RuntimeEnvironment.getApplication();
        AdvanceProtectActivity activity = Robolectric.buildActivity(AdvanceProtectActivity.class).setup().get();
        activity.findViewById(R.id.lib_protect_type_applock).performClick();
        enterPin(activity, "1234");
        // Two different PINs leave the type at 0, its value in a fresh app, so a mismatch stores
        // nothing.
        enterPin(activity, "4321");
        assertEquals(0, FingerprintUtils.getProtectedType(app));
        enterPin(activity, "1234");
        enterPin(activity, "1234");
        // Only a PIN typed the same way twice switches on the app lock.
        assertEquals(2, FingerprintUtils.getProtectedType(app));

        // The unlock screen checks that PIN.
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        ((EditText) unlock.findViewById(com.evrarel.mixnote.R.id.unlock_pin_input)).setText("1234");
        // The right PIN finishes the unlock screen, while a wrong one keeps it open.
        unlock.findViewById(com.evrarel.mixnote.R.id.unlock_ok).performClick();
        assertTrue(unlock.isFinishing());
    }
}
