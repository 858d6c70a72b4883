/*
 * Drives the call-recording permission screen through three calls in one test and checks what each
 * answer produces. The screen's own permission request is read back from the Robolectric shadow,
 * answered through HomeTestSupport or onRequestPermissionsResult, and the result is judged by the
 * first broadcast the application sent, the dialog text, the latest toast and whether the screen
 * is finishing. Granted permissions and recorded broadcasts live on the shadow application for the
 * whole test method, so each step sets them up before it opens the next screen.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.HomeTestSupport.answerPermissions;
import static com.evrarel.notes.activity.HomeTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.evrarel.mixnote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The screen that asks for what call recording needs. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

    @Test
    public void refusedItExplainsAndClosesAndGrantedItStartsTheRecording() {
        // The application's shadow holds the granted permissions and the broadcast log that every
        // later step reads.
        Application app = RuntimeEnvironment.getApplication();
        // A first call: both refused. The user is told why, backs out of the message and the screen.
        RequestPermissionActivity first = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        // setup() runs the screen through its creation, so its request has already been made by
        // this point.
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertEquals(5, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // Refusing sends a broadcast and shows the explanation dialog; get(0) is the first
        // broadcast of this test, because nothing was sent before.
        answerPermissions(first, false);
        assertEquals("com.evrarel.notes.rec.call.req.cilck", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The missing permissions are named in the message joined by a comma with no space.
        assertEquals("The microphone,storage permission is needed. Allow it in the app settings.", dialogText(R.id.confirm_dialog_message));
        // Cancelling the dialog and pressing back ends the first screen before the second call.
        ShadowDialog.getLatestDialog().cancel();
        first.onBackPressed();

        // The next call, storage allowed since: only the microphone is asked; refused, "no" closes this screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RequestPermissionActivity second = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(second).getLastRequestedPermission().requestedPermissions));
        answerPermissions(second, false);
        assertEquals("The microphone permission is needed. Allow it in the app settings.", dialogText(R.id.confirm_dialog_message));
        // While the explanation is showing, the screen stays open; only the dialog's negative
        // button finishes it.
        assertFalse(second.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_negative).performClick();
        assertTrue(second.isFinishing());

        // Allowed: the recording starts.
        shadowOf(app).clearBroadcastIntents();
        RequestPermissionActivity third = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        // Every permission is granted by now, so allowing starts the recording, shows a toast and
        // closes the screen.
        answerPermissions(third, true);
        assertEquals("com.evrarel.notes.rec.call.start", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Recording", ShadowToast.getTextOfLatestToast());
        assertTrue(third.isFinishing());
    }

    /** Asked for both, the microphone allowed but storage refused: no recording starts. */
    @Test
    public void microphoneWithoutStorageStartsNoRecording() {
        Application app = RuntimeEnvironment.getApplication();
        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The shadow grant makes a later permission check see the microphone as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, in the order of the
        // request: microphone granted, both storage permissions denied. The expected outcome is
        // the refusal path, with the same two-name message as a full refusal.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1, -1});
        assertEquals("com.evrarel.notes.rec.call.req.cilck", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("The microphone,storage permission is needed. Allow it in the app settings.", dialogText(R.id.confirm_dialog_message));
    }
}
