/*
 * Covers the editor's media features with RecorderService bound for real. It records a voice memo
 * from the mic button and stops it from the ongoing notification or by tapping the running time.
 * It checks the failure paths when the card is removed or storage permission is refused. It also
 * drives the image and voice row toolbars and the photo viewer. Recording tests sleep on the real
 * clock because the elapsed time is read from the notification and the mic time view. The binding
 * property is cleared after each test.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.dorecorder.RecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A voice memo through RecorderService, the image and voice row toolbars and the photo viewer. */
public class EditorMediaTest extends EditorTestBase {

    @Before
    public void device() {
        // The host binds RecorderService for real, with the SD card mounted and the permissions granted.
        System.setProperty("robolectric.bindRealServices", "true");
        // Tests that need no card, like the one below, override this state after setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All three permissions start granted; the denial test refuses the two storage ones again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void unbindReal() {
        // Without this the system property would remain set for later tests in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationTime(Notification n) {
        // Inflates the notification's RemoteViews into a throwaway parent to read what its time
        // view shows.
        View view = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.rec_notif_time)).getText().toString();
    }

    /** The mic records with an ongoing timed notification; its stop button ends it and the memo joins the note. */
    @Test
    public void voiceMemoIsRecordedAndStoppedFromTheNotification() throws Exception {
        open(AgentActivity.createEditIntent(app, 0, -1));
        activity.findViewById(R.id.tool_menu_mic).performClick();
        settle(100);
        // Sleeps on the real clock, then advances the looper, so the notification and the mic time
        // can show 00:01.
        Thread.sleep(1000);
        settle(1000);
        Notification n = shadowOf(notifications()).getNotification(R.id.notification_record_voice);
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String time = notificationTime(shadowOf(notifications()).getNotification(R.id.notification_record_voice));
        // The time text is the assertion message, so a failure prints what was actually shown.
        assertTrue(time, time.startsWith(app.getString(R.string.recording)) && time.contains("00:01"));
        TextView micTime = (TextView) activity.findViewById(R.id.tool_menu_mic_time);
        assertEquals(View.VISIBLE, micTime.getVisibility());
        assertTrue(micTime.getText().toString().contains("00:01"));

        // With FLAG_NO_CREATE this is non-null only if a broadcast PendingIntent for this action
        // and request code 0 already exists, which shows the notification registered its stop
        // action.
        PendingIntent stop = PendingIntent.getBroadcast(app, 0, new Intent("com.evrarel.notes.recorder.stop"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(stop);
        stop.send();
        settle(300);
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(app.getString(R.string.record_succeed), ShadowToast.getTextOfLatestToast());
        // Stopping also starts AgentActivity from the application context.
        assertEquals(AgentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_menu_mic).getVisibility());
        // Row 1, after the new note's single starting row, now holds the memo, type 3.
        assertEquals(3, adapter().getItems().get(1).type);

        // A second memo is stopped by tapping the running time.
        activity.findViewById(R.id.tool_menu_mic).performClick();
        settle(100);
        Thread.sleep(1100);
        activity.findViewById(R.id.tool_menu_mic_time).performClick();
        settle(300);
        assertEquals(0, shadowOf(notifications()).size());
        back();
        // Voice rows are written only after back saves the note, so the test waits until both
        // memos are stored.
        waitFor(() -> DataTestSupport.count("select count(*) from Voice") == 2);
        String path = string("select _voicePath from Voice");
        // The recorder names memo files with a MyAudio prefix and the .amr extension.
        assertTrue(path, new File(path).getName().startsWith("MyAudio") && path.endsWith(".amr"));
        // Both memos belong to the one saved note.
        assertEquals(2, DataTestSupport.count("select count(*) from Voice where _note_id = ?", string("select _id from Note")));
    }

    /** When the recorder cannot start (no card mounted), the editor does not stay in recording. */
    @Test
    public void recorderThatCannotStartLeavesNoRecording() throws Exception {
        // Overrides the mounted state from the setup for this test only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(AgentActivity.createEditIntent(app, 0, -1));
        activity.findViewById(R.id.tool_menu_mic).performClick();
        settle(300);
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_menu_mic).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tool_menu_mic_time).getVisibility());
        // Only the starting row remains, so no voice row was added.
        assertEquals(1, adapter().getItemCount());
    }

    /** The recorder service records only when its client asks it to. */
    @Test
    public void recorderServiceRecordsOnlyWhenAsked() {
        Intent bind = new Intent(app, RecorderService.class).putExtra("_voicePath", "memo");
        // Binding and unbinding without a toggle must not post the recording notification.
        Robolectric.buildService(RecorderService.class, bind).create().bind().unbind();
        assertEquals("an unbind without a recording starts none", 0, shadowOf(notifications()).size());

        // With the card removed, every start fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RecorderService service = Robolectric.buildService(RecorderService.class, bind).create().bind().get();
        List<String> heard = new ArrayList<>();
        service.setListener(new RecorderService.RecordListener() {
            public void onRecordFailed() { heard.add("failed"); }
            public void onRecordSaved(String path) { heard.add(path); }
            public void onElapsedChanged(long elapsed) { }
        });
        // The second toggle must try a fresh start rather than stop and save the failed one, so
        // both report failure.
        service.toggleRecording();
        service.toggleRecording();
        assertEquals("a start that failed is not stopped and saved later", Arrays.asList("failed", "failed"), heard);
    }

    /** Asked for the microphone and storage, storage refused: the user is told why, and nothing records. */
    @Test
    public void micWithoutStorageIsExplained() throws Exception {
        // The microphone stays granted while both storage permissions are refused.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(AgentActivity.createEditIntent(app, 0, -1));
        activity.findViewById(R.id.tool_menu_mic).performClick();
        settle(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The first requested permission is granted and the other two refused; 0 and -1 are
        // PERMISSION_GRANTED and PERMISSION_DENIED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1, -1});
        settle(300);
        // The same request object means the editor did not ask again after the refusal.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // The permission names are joined by a comma with no space, and the text must match
        // exactly.
        assertEquals("The microphone,storage permission is needed. Allow it in the app settings.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message)).getText().toString());
        assertEquals(0, shadowOf(notifications()).size());
    }

    private Intent shared() throws Exception {
        // Waits until an activity start is recorded before taking it off the queue.
        waitFor(() -> startedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String streamName(Intent send) {
        // Reduces the shared stream URI to its file name, which is the part the tests compare.
        return new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName();
    }

    /** An image row's and a voice row's toolbars share and delete them; a tap opens the photo viewer. */
    @Test
    public void imageAndVoiceRowToolbarsAndPhotoViewer() throws Exception {
        File png = new File(app.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(png);
        // A real 60x40 PNG on disk, so the image row and the viewer have a decodable picture.
        android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File voice = DataTestSupport.file(app.getFilesDir().getPath(), "talk.amr", "amr");
        long id = DataTestSupport.saveNote("Trip", null, png.getPath(), voice.getPath());
        open(AgentActivity.createEditIntentWithLock(app, 0, (int) id, -1, 0));
        // Row 1 is the image, type 1, and row 2 the voice memo, type 3, after the title row.
        assertEquals(1, adapter().getItems().get(1).type);
        assertEquals(3, adapter().getItems().get(2).type);

        // The photo viewer: a tap on the picture, share from its bar, back closes it.
        holder(1).itemView.findViewById(R.id.addEditImage).performClick();
        settle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_photo_layout).getVisibility());
        // While the viewer is open, the editor toolbar is hidden and the action mode bar carries
        // the viewer's menu.
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // The share item sits in an ActionMenuView nested in the action mode bar, so it is found
        // by a type search.
        android.support.v7.widget.ActionMenuView bar = find(activity.findViewById(R.id.action_mode_bar), android.support.v7.widget.ActionMenuView.class);
        bar.getMenu().performIdentifierAction(R.id.edit_photo_menu_share, 0);
        assertEquals(png.getName(), streamName(shared()));
        back();
        settle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.edit_photo_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());

        // A long press on another row moves the toolbar there, and it stays.
        holder(1).itemView.findViewById(R.id.addEditImage).performLongClick();
        holder(2).itemView.findViewById(R.id.edit_voice_Layout_child).performLongClick();
        settle(300);
        assertEquals(View.GONE, holder(1).itemView.findViewById(R.id.img_item_ctl).getVisibility());
        assertEquals(View.VISIBLE, holder(2).itemView.findViewById(R.id.mic_item_ctl).getVisibility());

        // The image row's toolbar: share, then delete.
        holder(1).itemView.findViewById(R.id.addEditImage).performLongClick();
        View imageTools = holder(1).itemView.findViewById(R.id.img_item_ctl);
        assertEquals(View.VISIBLE, imageTools.getVisibility());
        assertEquals(View.VISIBLE, imageTools.findViewById(R.id.img_item_copy).getVisibility());
        imageTools.findViewById(R.id.img_item_share).performClick();
        Intent send = shared();
        assertEquals("image/*", send.getType());
        // The shared image URI points at a file that exists on disk.
        assertTrue(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        settle(300);
        holder(1).itemView.findViewById(R.id.addEditImage).performLongClick();
        holder(1).itemView.findViewById(R.id.img_item_copy).performClick();
        settle(100);
        // Copy from the image toolbar enters row selection, shown by the selection copy item. Back
        // then leaves selection, which brings the lock item back.
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.tool_menu_select_copy));
        back();
        settle(100);
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.tool_menu_lock));
        holder(1).itemView.findViewById(R.id.addEditImage).performLongClick();
        holder(1).itemView.findViewById(R.id.img_item_del).performClick();
        settle(300);
        // After the delete, the row at position 1 has type 0.
        assertEquals(0, adapter().getItems().get(1).type);

        // The voice row's toolbar: share, then delete.
        holder(2).itemView.findViewById(R.id.edit_voice_Layout_child).performLongClick();
        View voiceTools = holder(2).itemView.findViewById(R.id.mic_item_ctl);
        assertEquals(View.VISIBLE, voiceTools.getVisibility());
        voiceTools.findViewById(R.id.mic_item_share).performClick();
        assertEquals(voice.getName(), streamName(shared()));
        settle(300);
        holder(2).itemView.findViewById(R.id.edit_voice_Layout_child).performLongClick();
        holder(2).itemView.findViewById(R.id.mic_item_del).performClick();
        settle(300);
        assertEquals(0, adapter().getItems().get(2).type);

        back();
        waitFor(() -> broadcast("update_note") != null);
        String content = string("select _content from Note");
        // The saved content keeps the title and has no image or voice entries left.
        assertTrue(content, content.startsWith("<_content,Trip>") && !content.contains("_image") && !content.contains("_voice"));
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the type, or
     * null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
