/*
 * Records a single voice clip for a bound client and reports progress through RecordListener. The
 * client binds with a _voicePath extra naming the file, gets the service from LocalBinder, sets a
 * listener, and calls toggleRecording to start and stop. While recording, a one-second timer
 * reports elapsed time to the listener and to an ongoing notification. Unbinding, destruction, or
 * the phone going off-hook all stop a running recording, so the listener receives onRecordSaved in
 * each case.
 */
package com.evrarel.notes.dorecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.AudioRecorder;

import java.io.IOException;

public class RecorderService extends Service {
    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    public interface RecordListener {
        void onRecordFailed();

        void onRecordSaved(String path);

        void onElapsedChanged(long elapsed);
    }

    private final long UPDATE_INTERVAL = 1000;
    private RecordListener listener;
    private AudioRecorder recorder;
    /**
     * voicePath is the name handed over at bind time; currentPath is the file AudioRecorder
     * derived from it, and it is set only while recording.
     */
    private String currentPath = null;
    private String voicePath = null;
    /**
     * 0 is idle, 1 is recording.
     */
    private int state = 0;
    private long elapsed = 0;
    private long startTime = 0;
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews notificationView;

    public RecorderService() {
    }

    public PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    /**
     * Every message is a tick. Pending ticks are dropped, the elapsed time goes to the listener
     * and the notification, and the next tick is queued UPDATE_INTERVAL later. toggleRecording
     * ends the chain by removing message 0.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // toggleRecording queues an immediate tick and showNotification queues a delayed one.
            // Removing pending ticks here leaves only one chain running.
            timerHandler.removeMessages(0);

            elapsed = System.currentTimeMillis() - startTime;
            if (listener != null) {
                listener.onElapsedChanged(elapsed);
            }

            notificationView.setTextViewText(R.id.rec_notif_time,
                    AppUtils.concat(getResources().getString(R.string.recording),
                            "  (", AppUtils.formatDuration(elapsed), ")"));

            notification.contentView = notificationView;
            notificationManager.notify(R.id.notification_record_voice, notification);

            timerHandler.sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
        }
    };

    /**
     * On start, builds a silent-mode AudioRecorder from voicePath, starts the timer and shows the
     * notification; a false start or an IOException returns to idle and calls onRecordFailed. On
     * stop, the listener receives onRecordSaved with the path before it is cleared, even if
     * stopRecording threw, and then the notification and timer are removed.
     */
    public void toggleRecording() {
        if (state == 0) {
            state = 1;
            recorder = new AudioRecorder(this, AudioRecorder.MODE_SILENT, voicePath);
            currentPath = recorder.filePath;

            try {
                if (recorder.startRecording()) {
                    startTime = System.currentTimeMillis();
                    // When called on the main thread, this tick runs only after showNotification
                    // returns, so the handler finds notification already built.
                    timerHandler.sendEmptyMessage(0);
                    showNotification();
                } else {
                    state = 0;
                    if (listener != null) {
                        listener.onRecordFailed();
                    }
                }
            } catch (IOException e) {
                state = 0;
                if (listener != null) {
                    listener.onRecordFailed();
                }
            }
        } else {
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onRecordSaved(currentPath);
            }

            cancelNotification();
            timerHandler.removeMessages(0);

            elapsed = System.currentTimeMillis() - startTime;
            currentPath = null;
            state = 0;
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.notification_record_voice);
    }

    public void showNotification() {
        notificationView.setTextViewText(R.id.rec_notif_time, AppUtils.formatDuration(0L));
        notificationView.setOnClickPendingIntent(R.id.rec_notif_stop, createActionIntent("com.evrarel.notes.recorder.stop"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_edit_mic);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        builder.setContent(notificationView);
        builder.setOngoing(true);
        builder.setTicker(getString(R.string.recording));

        Intent intent = new Intent(this, AgentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        notification = builder.build();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.notification_record_voice, notification);

        timerHandler.sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
    }

    /**
     * Captures the file name for the next recording. Every bind returns a new LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        voicePath = intent.getStringExtra("_voicePath");
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new RecorderCallListener(), PhoneStateListener.LISTEN_CALL_STATE);
        notificationView = new RemoteViews(getPackageName(), R.layout.rec_notification_layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (state == 1) {
            toggleRecording();
        }
    }

    /**
     * A client that leaves mid-recording causes the clip to be stopped and saved rather than left
     * running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (state == 1) {
            toggleRecording();
        }
        return super.onUnbind(intent);
    }

    /**
     * An outgoing or answered call stops the recording, which also saves it, and then shuts the
     * service down. All other call states are ignored.
     */
    private class RecorderCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK://正在通话
                        if (RecorderService.this.state == 1) {
                            toggleRecording();
                            stopSelf();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
