/*
 * Posts a to-do notification whenever the receiver gets a broadcast; onReceive ignores the
 * intent's contents and hands the context to showNotification. Tapping the notification opens
 * MainActivity and dismisses the notification.
 */
package com.evrarel.notes.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.MainActivity;

@SuppressWarnings("deprecation")
public class AlarmReceiver extends BroadcastReceiver {

    public void showNotification(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setTicker(context.getString(R.string.todo));
        mBuilder.setSmallIcon(R.drawable.todo_edit_icon_t);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);

        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
        // updating it rather than adding another.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = mBuilder.build();
        // This assignment replaces every flag the builder set, leaving only auto-cancel.
        // DEFAULT_ALL below requests the default sound, vibration and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;

        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Because the id is fixed, a later alarm replaces a notification that is still showing
        // instead of adding a second one.
        nm.notify(R.id.notification_todo, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context);
    }
}
