/*
 * Sends two broadcasts to AlarmReceiver and idles the main looper so both are handled. It then
 * checks that a single to-do notification is left, with the to-do ticker, the to-do icon and
 * auto-cancel set. Firing its content intent must start MainActivity with
 * FLAG_ACTIVITY_SINGLE_TOP.
 */
package com.evrarel.notes.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** AlarmReceiver posts the to-do reminder; tapping it opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TodoReminderTest {

    @Test
    public void reminderBroadcastPostsOneNotificationThatOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));

        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // Broadcasts are delivered on the main looper, so nothing is posted until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Both posts use the notification_todo id, so the second replaces the first instead of
        // adding another.
        assertEquals("a later reminder replaces the earlier one", 1, notifications.size());
        Notification reminder = notifications.getNotification(R.id.notification_todo);
        assertEquals(app.getString(R.string.todo), reminder.tickerText.toString());
        assertEquals(R.drawable.todo_edit_icon_t, reminder.getSmallIcon().getResId());
        assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the PendingIntent is what a tap does. Robolectric records the activity it
        // starts.
        reminder.contentIntent.send();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
