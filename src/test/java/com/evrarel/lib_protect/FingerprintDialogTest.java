/*
 * Drives the fingerprint dialog under Robolectric by setting up a shadowed FingerprintManager,
 * showing the dialog for an activity and feeding scan outcomes through the shadow. The listener
 * logs each callback into calls in arrival order. After each step, the state view's background
 * colour is compared with the declared colour of the idle, failed or success drawable. The main
 * looper is idled after every step because the dialog and its updates arrive as posted main-thread
 * work. Without enrolled prints the helper returns null.
 */
package com.evrarel.lib_protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fingerprint dialog (type 1): a failed and a good scan reach the caller and the state icon. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest {
    /**
     * Records callback names in arrival order; JUnit builds a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final FingerprintCallbacks.Listener listener = new FingerprintCallbacks.Listener() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onError(int errMsgId, CharSequence errString) {
            calls.add("error");
        }

        @Override
        public void onFailed() {
            calls.add("failed");
        }
    };

    /**
     * Hardware detection and enrolment take the same flag, so false means neither, which is the
     * case where showFingerprintDialog must return null.
     */
    private static Activity activity(boolean enrolled) {
        Activity activity = Robolectric.buildActivity(AdvanceProtectActivity.class).setup().get();
        ShadowFingerprintManager manager = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(enrolled);
        manager.setHasEnrolledFingerprints(enrolled);
        return activity;
    }

    /**
     * Reads the colour the shape drawable resource declares, so assertions compare against the
     * resource rather than a literal; throws ClassCastException if the drawable is not a
     * GradientDrawable.
     */
    private static int color(Activity activity, int drawable) {
        return ((GradientDrawable) activity.getDrawable(drawable)).getColor().getDefaultColor();
    }

    /**
     * Searches every window root, because the dialog is attached in its own window and not in the
     * activity's view tree; the test fails if no root holds the state view.
     */
    private static int stateColor() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View state = root.findViewById(R.id.lib_protect_fingerprint_state_view);
            if (state != null) return ((GradientDrawable) state.getBackground()).getColor().getDefaultColor();
        }
        throw new AssertionError("no fingerprint dialog on screen");
    }

    @Test
    public void failedThenGoodScan() {
        Activity activity = activity(true);
        assertNotNull(FingerprintUtils.showFingerprintDialog(activity, listener));
        // Runs posted main-thread work so the dialog is attached before its state view is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(color(activity, R.drawable.lib_protect_fingerprint_idle), stateColor());
        ShadowFingerprintManager manager = Shadow.extract(activity.getSystemService(FingerprintManager.class));

        manager.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the failure is reported so far, and the dialog is still on screen, so the state
        // view is still found below.
        assertEquals(Arrays.asList("failed"), calls);
        assertEquals(color(activity, R.drawable.lib_protect_fingerprint_failed), stateColor());

        manager.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed", "success"), calls);
        assertEquals(color(activity, R.drawable.lib_protect_fingerprint_success), stateColor());
    }

    @Test
    public void noDialogWithoutEnrolledFingerprint() {
        assertNull(FingerprintUtils.showFingerprintDialog(activity(false), listener));
    }
}
