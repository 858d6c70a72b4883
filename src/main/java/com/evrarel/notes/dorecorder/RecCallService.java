/*
 * Runs as a long-lived background service that offers to record audio during phone calls and files
 * each recording as a voice note. A phone-state listener reacts to ringing and off-hook by posting
 * a prompt notification and arming shake detection, and reacts to hang-up by stopping any
 * recording and resetting the note. Recording can be toggled from the prompt notification, from
 * broadcasts caught by the inner receiver, or by shaking the phone. Every start or stop goes
 * through toggleRecording, which drives the ongoing timer notification and, on stop, saves the
 * audio and posts a result notification. All recordings made during one call are appended to the
 * same note through the shared noteId.
 */
package com.evrarel.notes.dorecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.evrarel.frame.sensor.ShakeDetector;
import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.AgentActivity;
import com.evrarel.notes.activity.MainActivity;
import com.evrarel.notes.activity.RequestPermissionActivity;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.data.NoteRepository;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.notes.util.AudioRecorder;
import com.evrarel.notes.global.MyApplication;

import java.io.IOException;
import java.util.UUID;

public class RecCallService extends Service implements ActivityCompat.OnRequestPermissionsResultCallback, ShakeDetector.OnShakeListener {
    /**
     * Holds either STATE_IDLE or STATE_RECORDING. toggleRecording flips it, and the call listener
     * and onShake read it to decide whether a toggle will start or stop.
     */
    private int state = 0;
    /**
     * Assigned only by the show*Notification methods. The timer handler and onShake rely on one of
     * those methods having run first.
     */
    private NotificationManager notificationManager;
    private Notification recordNotification;
    private Notification callNotification;
    private Notification endNotification;
    private RemoteViews notificationView;
    private AudioRecorder recorder;
    /**
     * File of the recording in progress. saveRecording stores it, so it must stay set until the
     * stop path has saved.
     */
    private String voicePath = null;
    private long elapsedTime = 0;
    private long startTime = 0;
    private CallReceiver receiver;
    private CallStateListener callStateListener;
    private final int STATE_IDLE = 0;
    private final int STATE_RECORDING = 1;
    /**
     * onShake ignores any shake that comes within shakeInterval ms of lastShakeTime.
     */
    private long lastShakeTime = 0;
    private static long shakeInterval = 5000;
    private ShakeDetector shakeDetector;
    /**
     * -1 means no note exists yet for the current call. saveRecording creates one, and later
     * recordings of the same call append to it.
     */
    private long noteId = -1;
    Intent mainIntent;


    public RecCallService() {
    }

    /**
     * Wraps an action in a broadcast PendingIntent with request code 0. Because the action is part
     * of intent matching, each action gets a distinct PendingIntent. CallReceiver handles them.
     */
    public PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    /**
     * Message 0 is the once-per-second tick. It drops any queued tick, schedules the next one, and
     * repaints the ongoing notification with the time since startTime, formatted by
     * formatDuration. The chain runs until cancelNotifications removes message 0. Message 1
     * removes the result notification; toggleRecording sends it 3000 ms after a stop.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Removing first keeps a single tick chain alive even when
                // showRecordingNotification has queued a tick of its own.
                timerHandler.removeMessages(0);
                timerHandler.sendEmptyMessageDelayed(0, 1000);
                elapsedTime = System.currentTimeMillis() - startTime;
                notificationView.setTextViewText(R.id.rec_notif_time,
                        AppUtils.concat(getResources().getString(R.string.recording),
                                "  (", AppUtils.formatDuration(elapsedTime), ")"));

                recordNotification.contentView = notificationView;
                notificationManager.notify(R.id.notification_call_record_voice, recordNotification);
            } else if (msg.what == 1) {
                notificationManager.cancel(R.id.notification_call_record_end);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Dispatches the actions registered in onCreate. The stop action only toggles. The start and
     * click actions first repost the ongoing notification, which also queues the timer, and then
     * toggle, so a click while recording stops it. The permission action needs
     * FLAG_ACTIVITY_NEW_TASK because a service has no task to start an activity in.
     */
    public class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.evrarel.notes.recorder.callstop")) {
                toggleRecording();
            } else if (intent.getAction().equals("com.evrarel.notes.recorder.REQUES_PERMISSION")) {
                Intent startIntent = new Intent(RecCallService.this.getBaseContext(), RequestPermissionActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(startIntent);
            } else if (intent.getAction().equals("com.evrarel.notes.rec.call.start")) {
                showRecordingNotification();
                toggleRecording();
            } else if (intent.getAction().equals("com.evrarel.notes.rec.call.cilck")) {
                showRecordingNotification();
                toggleRecording();
            } else if (intent.getAction().equals("com.evrarel.notes.rec.call.req.cilck")) {
                showCallNotification();
            }
        }
    }

    /**
     * Maps telephony call states onto the service. Ringing and off-hook arm shake detection and
     * show the prompt; idle disarms it and ends the call's session.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE://电话挂机
                        shakeDetector.setOnShakeListener(RecCallService.this);
                        shakeDetector.stop();
                        // A recording still running when the call ends is stopped and saved here,
                        // so it never outlives the call.
                        if (RecCallService.this.state == STATE_RECORDING) {
                            toggleRecording();
                        }
                        // The call is over: the next call's recording starts a note of its own.
                        noteId = -1;

                        // notificationManager is still null if no notification has been shown yet,
                        // for example on an idle event before any call.
                        if (notificationManager != null) {
                            notificationManager.cancel(R.id.notification_call_record_end);
                            notificationManager.cancel(R.id.notification_call_record_start);
                        }
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK://正在通话
                        showCallNotification();
                        shakeDetector.setOnShakeListener(RecCallService.this);
                        try {
                            shakeDetector.start();
                        } catch (Exception e) {
                            MyApplication.from(RecCallService.this).locked = true;
                        }
                        mainIntent = new Intent(RecCallService.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;

                    case TelephonyManager.CALL_STATE_RINGING://来电
                        showCallNotification();
                        shakeDetector.setOnShakeListener(RecCallService.this);
                        try {
                            shakeDetector.start();
                        } catch (Exception e) {
                            MyApplication.from(RecCallService.this).locked = true;
                        }
                        mainIntent = new Intent(RecCallService.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Acts only when the call_shake_key preference is on. Starting a recording arms a 5000 ms
     * lockout. Stopping sets lastShakeTime to now minus 3000, so the next shake is accepted after
     * 2000 ms: a stop at 10000 stores 7000, and a shake at 12001 passes because 12001 - 7000 >
     * 5000. When idle, the prompt is cancelled because the ongoing recording notification takes
     * its place.
     */
    @Override
    public void onShake() {
        boolean callShakeEnabled = AppUtils.getPrefBoolean(this, "call_shake_key", false);
        if (!callShakeEnabled) {
            return;
        }

        long currentMs = System.currentTimeMillis();
        if (currentMs - lastShakeTime <= shakeInterval) {
            return;
        }

        if (state == STATE_IDLE) {
            notificationManager.cancel(R.id.notification_call_record_start);

            lastShakeTime = currentMs;
        } else {
            lastShakeTime = currentMs - shakeInterval + 2000;
        }

        showRecordingNotification();
        toggleRecording();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. All setup happens
     * in onCreate, so the intent is not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Starts a recording when idle, and stops and saves it otherwise. The file name is MyAudio, a
     * timestamp of the current second and two random letters. If the start fails, by a false
     * return or an IOException, state, recorder and voicePath roll back to idle and the ongoing
     * notification is cleared. Stopping cancels the timer, saves into the call's note, broadcasts
     * create_note, shows the result and prompt notifications, and schedules message 1 to drop the
     * result after 3000 ms.
     */
    public void toggleRecording() {
        if (state == STATE_IDLE) {
            state = STATE_RECORDING;
            long now = AppUtils.currentTimeSeconds();
            String title = AppUtils.formatFileTimestamp(now);
            String random = AppUtils.randomLetters(2);
            String name = AppUtils.concat("MyAudio", title, random);
            recorder = new AudioRecorder(this, AudioRecorder.MODE_REQUEST_PERMISSION, name);
            // The path is known before recording starts, and the failure branches clear it again.
            voicePath = recorder.filePath;
            try {
                if (recorder.startRecording()) {
                    startTime = System.currentTimeMillis();

                    AppUtils.spToPx(this, R.string.recording);
                } else {
                    recorder = null;
                    voicePath = null;
                    state = STATE_IDLE;
                    cancelNotifications();
                }
            } catch (IOException e) {
                recorder = null;
                voicePath = null;
                state = STATE_IDLE;
                cancelNotifications();
            }
        } else {
            try {
                // A failing stop is only logged. The file is still saved and the note still
                // updated.
                recorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelNotifications();

            saveRecording();
            sendBroadcast(new Intent("create_note"));

            elapsedTime = System.currentTimeMillis() - startTime;
            state = STATE_IDLE;
            showEndNotification();
            // The prompt is posted again so another recording can be started during the same call.
            showCallNotification();
            timerHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    /**
     * Removes only the ongoing recording notification and stops the tick chain. The prompt and
     * result notifications stay.
     */
    public void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.notification_call_record_voice);
        timerHandler.removeMessages(0);
    }

    /**
     * Resets the shared RemoteViews to zero, wires its stop button to the callstop broadcast, and
     * posts it as an ongoing notification whose tap opens MainActivity. The tick queued here one
     * second later is what starts the elapsed-time updates.
     */
    public void showRecordingNotification() {
        notificationView.setTextViewText(R.id.rec_notif_time, AppUtils.formatDuration(0L));
        notificationView.setOnClickPendingIntent(R.id.rec_notif_stop, createActionIntent("com.evrarel.notes.recorder.callstop"));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContent(notificationView)
                .setSmallIcon(R.mipmap.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon))
                .setOngoing(true)
                .setTicker(getString(R.string.recording));

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        recordNotification = builder.build();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.notification_call_record_voice, recordNotification);

        timerHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Posts the auto-cancelling prompt. Its tap sends the cilck broadcast, which makes
     * CallReceiver start a recording.
     */
    public void showCallNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.call_rec_title));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon));
        builder.setSmallIcon(R.mipmap.icon);
        builder.setContentText(getString(R.string.call_rec_msg));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        builder.setContentIntent(createActionIntent("com.evrarel.notes.rec.call.cilck"));
        callNotification = builder.build();
        // Assigning flags and defaults directly replaces what the builder set. The result keeps
        // only FLAG_AUTO_CANCEL, plus the default sound, vibration and lights.
        callNotification.flags = Notification.FLAG_AUTO_CANCEL;
        callNotification.defaults = Notification.DEFAULT_ALL;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.notification_call_record_start, callNotification);
    }

    /**
     * Posts the result notification, whose tap opens note noteId in the editor through
     * AgentActivity. It must run after saveRecording, which gives noteId its value. The id is
     * narrowed to int here.
     */
    public void showEndNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.record_succeed));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon));
        builder.setSmallIcon(R.mipmap.icon);
        builder.setContentText(getString(R.string.call_rec_end_msg));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                AgentActivity.createEditIntentWithLock(this, 1, (int) noteId, -1L, 0), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        endNotification = builder.build();
        endNotification.flags = Notification.FLAG_AUTO_CANCEL;
        endNotification.defaults = Notification.DEFAULT_ALL;

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.notification_call_record_end, endNotification);
    }

    /**
     * Inserts a Voice row (type 2, stamped with the current second) for voicePath and links it to
     * the call's note. On the first recording of a call, the Voice row goes in with _note_id -1. A
     * Note is then created whose content is the single token, for example <_voice,42> for voice id
     * 42, and the Voice row is updated to the new note id. Later recordings append another token
     * to the stored content of that same note.
     */
    public void saveRecording() {
        ContentValues values = new ContentValues();
        values.put("_note_id", noteId);
        values.put("_voiceType", 2);
        values.put("_voicePath", voicePath);

        long currTimestamp = AppUtils.currentTimeSeconds();
        values.put("_date", currTimestamp);

        String voiceId = String.valueOf(DatabaseHelper.getDatabase().insert("Voice", null, values));

        if (noteId == -1) {
            long noteTimestamp = AppUtils.currentTimeSeconds();

            ContentValues noteValues = new ContentValues();

            noteValues.put("_recover", 0);
            noteValues.put("_content", AppUtils.concat("<", "_voice", ",", voiceId, ">"));
            noteValues.put("_date", noteTimestamp);
            noteValues.put("_create_date", noteTimestamp);
            noteValues.put("_home_voice", voicePath);
            noteValues.put("key_lock_notes", 0);
            noteValues.put("_random_id", UUID.randomUUID().toString());
            noteId = DatabaseHelper.getDatabase().insert("Note", null, noteValues);

            ContentValues voiceValues = new ContentValues();
            voiceValues.put("_note_id", noteId);
            DatabaseHelper.getDatabase().update("Voice", voiceValues, "_id = ?", new String[]{voiceId});
        } else {
            String content = NoteRepository.getInstance().getContent(String.valueOf(noteId));
            ContentValues noteValues = new ContentValues();
            content = AppUtils.concat(content, "<", "_voice", ",", voiceId, ">");
            noteValues.put("_content", content);

            DatabaseHelper.getDatabase().update("Note", noteValues, "_id = ?", new String[]{String.valueOf(noteId)});
        }
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the call listener, builds the shake detector and the shared notification layout,
     * and registers CallReceiver for its five actions. Only senders holding the
     * com.evrarel.mixnote.permission.ACTION permission can deliver those actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        shakeDetector = new ShakeDetector(this, 3500);
        notificationView = new RemoteViews(getPackageName(), R.layout.rec_notification_layout);
        receiver = new CallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evrarel.notes.recorder.callstop");
        filter.addAction("com.evrarel.notes.recorder.REQUES_PERMISSION");
        filter.addAction("com.evrarel.notes.rec.call.start");
        filter.addAction("com.evrarel.notes.rec.call.cilck");
        filter.addAction("com.evrarel.notes.rec.call.req.cilck");

        registerReceiver(receiver, filter, "com.evrarel.mixnote.permission.ACTION", null);
    }

    /**
     * Unregisters both listeners and then starts the service again, so a stopped service comes
     * back through a fresh onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        Intent restartIntent = new Intent();
        restartIntent.setClass(this, RecCallService.class);
        startService(restartIntent);
    }

}
