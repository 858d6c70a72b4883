/*
 * Drives RecCallService through real phone-state changes, notifications and accelerometer events,
 * and checks the Voice and Note rows it writes. When a call rings, the service posts an offer.
 * Tapping the offer, or a shake during a call when the preference is on, starts recording and
 * shows a live notification. Stopping or hanging up saves the recording as a note, posts an end
 * notification and broadcasts create_note. Each test starts with a fresh database, mounted
 * external storage and a registered accelerometer. The shared helpers read the single saved call,
 * find the home voice page and advance the main looper.
 */
package com.evrarel.notes.dorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.EditActivity;
import com.evrarel.notes.activity.MainActivity;
import com.evrarel.notes.activity.RequestPermissionActivity;
import com.evrarel.notes.adapter.VoiceAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

/** RecCallService offers, records and saves phone calls into notes. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private ShadowTelephonyManager phone;
    /**
     * A shadow accelerometer is needed because the service's shake detection only receives events
     * from a registered sensor.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Alternates between 0 and 30, so each shake starts where the last one ended and moves the
     * opposite way.
     */
    private float level;

    @Before
    public void setUp() {
        DataTestSupport.freshDatabase();
        // Recording needs mounted storage. The permission test removes it to make the start fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        phone = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    @Test
    public void callIsOfferedRecordedFromTheNotificationAndSavedIntoANote() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The list size is taken before the call, so the test can check that exactly one item is
        // added.
        int voicesShown = voicePage(home).getAdapter().getItemCount();
        // Starting MainActivity is itself expected to start the service with the START_SERVICE
        // action.
        Intent start = nextRecCallService();
        assertEquals("com.evrarel.notes.recorder.START_SERVICE", start.getAction());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull("boot starts the service too", nextRecCallService());
        Robolectric.buildService(RecCallService.class, start).create().startCommand(0, 1);
        // Only apps signed like this one may start or stop a call recording.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.evrarel.notes.rec.call.start")
                        && "com.evrarel.mixnote.permission.ACTION".equals(w.broadcastPermission)).count());

        // A ringing state with a number is what makes the service post the offer.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        Notification offer = notifications.getNotification(R.id.notification_call_record_start);
        assertEquals(app.getString(R.string.call_rec_title), offer.extras.getString(Notification.EXTRA_TITLE));

        offer.contentIntent.send();
        idle();
        Notification recording = notifications.getNotification(R.id.notification_call_record_voice);
        assertNotNull(recording);
        // One second of looper time lets the notification's timer update the elapsed-time text.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        recording = notifications.getNotification(R.id.notification_call_record_voice);
        // The notification's RemoteViews are inflated so the test can read the time label and
        // click the stop button as a user would.
        View panel = recording.contentView.apply(app, null);
        String time = ((TextView) panel.findViewById(R.id.rec_notif_time)).getText().toString();
        assertTrue(time, time.startsWith(app.getString(R.string.recording) + "  ("));

        panel.findViewById(R.id.rec_notif_stop).performClick();
        idle();
        assertNull(notifications.getNotification(R.id.notification_call_record_voice));
        // Stopping saves the note at once, before the call has ended.
        long noteId = savedCallNote(1);
        for (int i = 0; i < 50; i++) { // the home screen reloads on create_note in the background
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals("the voice page lists the call", voicesShown + 1, voicePage(home).getAdapter().getItemCount());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "create_note".equals(i.getAction())));
        Notification end = notifications.getNotification(R.id.notification_call_record_end);
        assertEquals(app.getString(R.string.record_succeed), end.extras.getString(Notification.EXTRA_TITLE));
        // The end notification's intent opens the editor on the new note through the "_id" extra.
        Intent open = shadowOf(end.contentIntent).getSavedIntent();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(noteId, open.getIntExtra("_id", 0));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Hanging up clears every notification the service posted.
        assertEquals(0, notifications.size());
        assertEquals("hanging up after a stop saves nothing more", 1, DataTestSupport.count("select count(*) from Voice"));
    }

    @Test
    public void shakeStartsRecordingWhenSwitchedOnAndHangingUpSavesEachCall() throws Exception {
        // Started with no intent, so this test does not depend on the START_SERVICE action.
        Robolectric.buildService(RecCallService.class).create().startCommand(0, 1);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shake();
        assertNull("shake is off by default", notifications.getNotification(R.id.notification_call_record_voice));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_shake_key", true).commit();
        shake();
        // A shake starts recording directly, without posting the offer first.
        assertNull(notifications.getNotification(R.id.notification_call_record_start));
        assertNotNull(notifications.getNotification(R.id.notification_call_record_voice));
        shake();
        assertNotNull("a second shake within 5 s is ignored", notifications.getNotification(R.id.notification_call_record_voice));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertNull(notifications.getNotification(R.id.notification_call_record_voice));
        long noteId = savedCallNote(1);

        // The next call recorded by the same service goes into a note of its own.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        notifications.getNotification(R.id.notification_call_record_start).contentIntent.send();
        idle();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // The second call must not be added to the first note, which still has exactly one call
        // recording.
        assertEquals(1, DataTestSupport.count("select count(*) from Voice where _voiceType = 2 and _note_id = ?", String.valueOf(noteId)));
        // Each saved call note contains only a single voice token and nothing else.
        assertEquals(2, DataTestSupport.count("select count(*) from Note where _content like '<_voice,%>' and _content not like '%><%'"));
    }

    @Test
    public void recordingThatCannotStartAsksForPermissionAndSavesNothing() throws Exception {
        // With storage removed the recorder cannot start, so no recording notification appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Robolectric.buildService(RecCallService.class).create().startCommand(0, 1);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        notifications.getNotification(R.id.notification_call_record_start).contentIntent.send();
        idle();
        assertNull(notifications.getNotification(R.id.notification_call_record_voice));
        // The service sends the user to the permission screen instead of recording.
        assertEquals(RequestPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(0, DataTestSupport.count("select count(*) from Voice"));
        assertEquals(0, DataTestSupport.count("select count(*) from Note"));
    }

    /** Checks the one saved call recording: a Voice row of type 2 in the note's content. */
    private long savedCallNote(int voices) {
        // Counts type-2 Voice rows, then checks the first joined row: its path in the voice
        // folder, a content that is only that voice's token, and the home voice path.
        assertEquals(voices, DataTestSupport.count("select count(*) from Voice where _voiceType = 2"));
        Cursor c = DatabaseHelper.getDatabase().rawQuery(
                "select v._id, v._voicePath, n._id, n._content, n._home_voice from Voice v join Note n on n._id = v._note_id", null);
        try {
            assertTrue("the voice belongs to a note", c.moveToFirst());
            String path = c.getString(1);
            assertTrue(path, path.startsWith(AppUtils.getVoiceDir(app) + "/MyAudio") && path.endsWith(".amr"));
            assertEquals("<_voice," + c.getLong(0) + ">", c.getString(3));
            assertEquals(path, c.getString(4));
            return c.getLong(2);
        } finally {
            c.close();
        }
    }

    private static RecyclerView voicePage(MainActivity home) {
        // Walks the pages of the home ViewPager and returns the list whose adapter is a
        // VoiceAdapter, failing if there is none.
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.homeListViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.allRecyclerView);
            if (list.getAdapter() instanceof VoiceAdapter) {
                return list;
            }
        }
        throw new AssertionError("no voice page");
    }

    private Intent nextRecCallService() {
        // Takes started-service intents off the queue until one targets RecCallService. Any other
        // intents are consumed, and null is returned once the queue is empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && RecCallService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** A still sample, then one 110 ms later moved by 30 on each axis (ShakeDetector samples every 100 ms). */
    private void shake() throws InterruptedException {
        sample(level);
        // For example, level 0 gives samples 0 then 30, and the next shake gives 30 then 0, so
        // every shake is one jump of 30 on each axis.
        level = 30 - level;
        sample(level);
        idle();
    }

    private void sample(float v) throws InterruptedException {
        // The real-time sleep keeps consecutive samples more than the detector's 100 ms apart.
        Thread.sleep(110);
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{v, v, v}).build());
    }

    private static void idle() {
        // Runs everything posted to the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
