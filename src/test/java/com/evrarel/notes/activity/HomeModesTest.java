package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.HomeTestSupport.*;
import static com.evrarel.notes.data.DataTestSupport.count;
import static com.evrarel.notes.data.DataTestSupport.saveNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.mixnote.R;
import com.evrarel.notes.adapter.NoteListAdapter;
import com.evrarel.notes.adapter.PhotoAdapter;
import com.evrarel.notes.adapter.TodoAdapter;
import com.evrarel.notes.adapter.VoiceAdapter;
import com.evrarel.notes.data.DatabaseHelper;
import com.evrarel.notes.util.AppUtils;
import com.evrarel.unlock.UnlockActivity;
import com.evrarel.unlock.UnlockHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The home screen's modes: selection, private notes, recording, photo viewer, todos. */
@RunWith(RobolectricTestRunner.class)
public class HomeModesTest {

    @Test
    public void longPressSelectsNotesAndDeleteMovesThemToTheTrash() {
        fresh(false);
        long alpha = saveNote("Alpha", null, null, null);
        long beta = saveNote("Beta", null, null, null);
        saveNote("Gamma", null, null, null);
        MainActivity home = launch();
        RecyclerView all = page(home, NoteListAdapter.class);

        // A finger held on the row, then lifted: the row stays selected.
        hold(rowWith(all, "Alpha"));
        assertTrue(((CheckBox) rowWith(all, "Alpha").findViewById(R.id.home_item_del_check)).isChecked());
        assertEquals(View.VISIBLE, rowWith(all, "Gamma").findViewById(R.id.home_item_del_layout).getVisibility());
        // Unticked again, nothing is selected: delete refuses.
        rowWith(all, "Alpha").performClick();
        home.findViewById(R.id.home_delete_note).performClick();
        settle();
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        // In the Note table _recover = 1 marks a note moved to the trash, so 0 means the refused
        // delete wrote nothing.
        assertEquals(0, count("select count(*) from Note where _recover = 1"));

        rowWith(all, "Alpha").performClick();
        rowWith(all, "Beta").performClick();
        home.findViewById(R.id.home_delete_note).performClick();
        settle();
        // With Alpha and Beta trashed, only Gamma remains, shown as 1 + 1.
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        assertEquals(2, count("select count(*) from Note where _recover = 1 and _id in (?, ?)", String.valueOf(alpha), String.valueOf(beta)));
    }

    @Test
    public void privateNotesShowAndHideByTitleLongPressOrShakeGuardedByTheProtection() throws Exception {
        Context app = fresh(false);
        saveNote("Open", null, null, null);
        // The locked note is private, so at launch only Open is listed.
        lockNote(saveNote("Secret", null, null, null));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered before launch so that the home screen has a sensor to
        // listen to for shakes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity home = launch();
        RecyclerView all = page(home, NoteListAdapter.class);
        View title = home.findViewById(R.id.home_title_layout);
        assertEquals(1 + 1, all.getAdapter().getItemCount());

        // No protection: a long press shows them, and the first time offers to set one up.
        title.performLongClick();
        settle();
        assertEquals(2 + 1, all.getAdapter().getItemCount());
        assertEquals("Private notes shown", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        assertEquals(AdvanceProtectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A shake hides them again.
        for (float x : new float[]{0, 60}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, x, 9.8f}).build());
            Thread.sleep(120);
        }
        idle(600);
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        assertEquals("Private notes hidden", ShadowToast.getTextOfLatestToast());

        // App lock: backing out of the PIN screen keeps them hidden, and notes still open.
        FingerprintUtils.setProtectedType(home, 2);
        UnlockHelper.savePin(home, "2580");
        title.performLongClick();
        ShadowActivity.IntentForResult lock = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UnlockActivity.class.getName(), lock.intent.getComponent().getClassName());
        // A cancelled unlock must keep the notes hidden and must not leave taps on other notes
        // blocked.
        shadowOf(home).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        shadowOf(home).clearNextStartedActivities();
        rowWith(all, "Open").performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertTrue("a tap opens the note", edit != null && EditActivity.class.getName().equals(edit.getComponent().getClassName()));
        // The right PIN shows them.
        title.performLongClick();
        lock = shadowOf(home).getNextStartedActivityForResult();
        // The PIN screen is built from the very intent the home screen sent. Its result code and
        // data are then fed back to the home screen, as the system would deliver them.
        UnlockActivity pin = Robolectric.buildActivity(UnlockActivity.class, lock.intent).setup().get();
        ((EditText) pin.findViewById(R.id.unlock_pin_input)).setText("2580");
        pin.findViewById(R.id.unlock_ok).performClick();
        shadowOf(home).receiveResult(lock.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        settle();
        assertEquals(2 + 1, all.getAdapter().getItemCount());

        // Fingerprint: hidden again by a long press, shown after a good scan.
        title.performLongClick();
        settle();
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        // Protection type 1 uses the fingerprint scanner. Hardware and enrolled prints are faked
        // so that the scan path is taken, the long press alone changes nothing, and only a good
        // scan shows the notes.
        FingerprintUtils.setProtectedType(home, 1);
        ShadowFingerprintManager scanner = Shadow.extract(home.getSystemService(FingerprintManager.class));
        scanner.setIsHardwareDetected(true);
        scanner.setHasEnrolledFingerprints(true);
        title.performLongClick();
        settle();
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        scanner.authenticationSucceeds();
        settle();
        assertEquals(2 + 1, all.getAdapter().getItemCount());
    }

    /** The first-shake hint swings its icon while it shows; its button closes it and the swinging stops. */
    @Test
    public void theShakeHintStopsSwingingOnceClosed() {
        fresh(false);
        MainActivity home = launch();
        // Shows the hint directly, and 1500 ms lets its icon start swinging.
        home.showShakeDialogIfFirst();
        idle(1500);
        Dialog hint = ShadowDialog.getLatestDialog();
        View icon = hint.findViewById(R.id.shake_icon);
        hint.findViewById(R.id.shake_button).performClick();
        idle(500);
        assertFalse(hint.isShowing());
        // Twenty rotation samples 100 ms apart must all be equal. A single distinct angle means
        // the animation has stopped.
        java.util.Set<Float> angles = new java.util.HashSet<>();
        for (int i = 0; i < 20; i++) {
            idle(100);
            angles.add(icon.getRotation());
        }
        assertEquals(1, angles.size());
    }

    /** Private notes hidden from another page: back on all notes, a tap still opens a note. */
    @Test
    public void privateNotesHiddenFromAnotherPageLeaveNotesOpening() {
        fresh(false);
        saveNote("Open", null, null, null);
        lockNote(saveNote("Secret", null, null, null));
        MainActivity home = launch();
        RecyclerView all = page(home, NoteListAdapter.class);
        View title = home.findViewById(R.id.home_title_layout);
        title.performLongClick();
        settle();
        home.findViewById(R.id.home_classify_todo).performClick();
        settle();
        title.performLongClick();
        settle();
        home.findViewById(R.id.home_classify_all).performClick();
        settle();
        assertEquals(1 + 1, all.getAdapter().getItemCount());
        shadowOf(home).clearNextStartedActivities();
        rowWith(all, "Open").performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertTrue("a tap opens the note", edit != null && EditActivity.class.getName().equals(edit.getComponent().getClassName()));
    }

    @Test
    public void tapOnPlusOpensANewNoteAndHoldingItRecordsAVoiceNote() {
        fresh(false);
        MainActivity home = launch();
        View plus = home.findViewById(R.id.home_create_btn);

        // A quick down and up counts as a tap and opens the editor with _id -1, which is a new
        // note.
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        touch(plus, MotionEvent.ACTION_UP, 5, 5);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(-1, edit.getIntExtra("_id", 0));

        // Held without the microphone: it is asked for; refused, the user is told why.
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding for 850 ms passes the hold time, so recording asks for permissions. They are
        // answered as refused, and the dialog explains why.
        idle(850);
        touch(plus, MotionEvent.ACTION_UP, 5, 5);
        answerPermissions(home, false);
        assertEquals("The microphone,storage permission is needed. Allow it in the app settings.", dialogText(R.id.confirm_dialog_message));
        // Grants the permissions that were just requested, so the later holds can record.
        shadowOf(home.getApplication()).grantPermissions(shadowOf(home).getLastRequestedPermission().requestedPermissions);

        // A finger that slides off "+" before letting go opens nothing.
        shadowOf(home).clearNextStartedActivities();
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        // Moving to y 500, off the button, before lifting cancels both the tap and the hold.
        touch(plus, MotionEvent.ACTION_MOVE, 5, 500);
        touch(plus, MotionEvent.ACTION_UP, 5, 500);
        idle(850);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Allowed: holding shows the running time (counted from 00:01), and letting go opens the editor with the recording.
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        idle(850);
        Dialog recording = ShadowDialog.getLatestDialog();
        assertTrue(recording.isShowing());
        // A further 2100 ms after the dialog shows makes the clock read 00:03, which is the
        // starting 00:01 plus two full seconds.
        idle(2100);
        assertEquals("00:03", ((TextView) recording.findViewById(R.id.home_audio_time)).getText().toString());
        touch(plus, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(recording.isShowing());
        assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
        Intent voice = shadowOf(home).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), voice.getComponent().getClassName());
        // Letting go saves the recording under the voice directory with a MyAudio name, and its
        // path is passed to the editor.
        assertTrue(voice.getStringExtra("_voicePath").startsWith(AppUtils.getVoiceDir(home) + "/MyAudio"));
    }

    @Test
    public void photoViewerSwipesOpensThePhotosNoteAndSharesIt() throws Exception {
        fresh(false);
        List<String> ids = new ArrayList<>();
        ids.add(String.valueOf(saveNote("First", null, png("a.png"), null)));
        ids.add(String.valueOf(saveNote("Second", null, png("b.png"), null)));
        String gone = png("c.png");
        ids.add(String.valueOf(saveNote("Third", null, gone, null)));
        // The third photo's file is deleted after saving. Exactly one of the three cells should
        // then use the CENTER scale type of the placeholder.
        new File(gone).delete();
        MainActivity home = launch();
        home.findViewById(R.id.home_classify_img).performClick();
        settle();
        RecyclerView photos = page(home, PhotoAdapter.class);
        int placeholders = 0;
        for (int i = 0; i < 3; i++) {
            placeholders += ((ImageView) row(photos, i)).getScaleType() == ImageView.ScaleType.CENTER ? 1 : 0;
        }
        assertEquals("the photo whose file is gone shows the placeholder", 1, placeholders);

        row(photos, 0).performClick();
        // Drawing frames lets the opening zoom finish, so the viewer is checked at scale 1.
        frames(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.note_photo_layout).getVisibility());
        ViewPager viewer = (ViewPager) home.findViewById(R.id.homeViewPager);
        // The first opening zooms the viewer to its full size.
        assertEquals(1f, viewer.getScaleX(), 0f);
        assertEquals(1f, viewer.getScaleY(), 0f);
        assertEquals(3, viewer.getAdapter().getCount());
        // The note button opens the note of the photo on the current page. After paging to item 1
        // it must open a different note, and both ids must belong to the saved notes.
        home.findViewById(R.id.home_photo_note).performClick();
        String firstNote = String.valueOf(shadowOf(home).getNextStartedActivity().getIntExtra("_id", 0));
        viewer.setCurrentItem(1);
        settle();
        home.findViewById(R.id.home_photo_note).performClick();
        String secondNote = String.valueOf(shadowOf(home).getNextStartedActivity().getIntExtra("_id", 0));
        assertTrue(ids.contains(firstNote) && ids.contains(secondNote) && !firstNote.equals(secondNote));

        // Sharing asks for storage first, then shares a copy of the photo as an image.
        home.findViewById(R.id.home_photo_menu_share).performClick();
        // Started activities are cleared before the storage permission is answered, so the next
        // activity found is the share chooser.
        shadowOf(home).clearNextStartedActivities();
        answerPermissions(home, true);
        settle();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        // The shared stream points to a file that exists, which is the copy made for sharing.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

        back(home);
        // After back, 400 ms lets the viewer's closing finish before its layout is checked as
        // gone.
        idle(400);
        assertEquals(View.GONE, home.findViewById(R.id.note_photo_layout).getVisibility());
    }

    /** A voice or a photo whose file is unknown gets a row of its own, and taps act on that record. */
    @Test
    public void voiceAndPhotoRecordsWithoutAFileShowAsThemselves() throws Exception {
        fresh(false);
        long lost = saveNote("Lost memo", null, null, "memo.amr");
        // Clears every voice path, so the Lost memo record has no file to play.
        DatabaseHelper.getDatabase().execSQL("update Voice set _voicePath = null");
        saveNote("Photo", null, png("a.png"), null);
        long blank = saveNote("Blank", null, png("b.png"), null);
        // Clears the image data of the Blank note only, leaving the Photo note's image intact.
        DatabaseHelper.getDatabase().execSQL("update Image set _imageData = '' where _note_id = ?", new Object[]{blank});
        MainActivity home = launch();

        ((ViewPager) home.findViewById(R.id.homeListViewPager)).setCurrentItem(2);
        settle();
        RecyclerView voices = page(home, VoiceAdapter.class);
        // The play area on a voice without a path shows the voice_null toast. A tap on the row
        // still opens that voice's note.
        row(voices, 0).findViewById(R.id.home_mic_click_layout).performClick();
        assertEquals(home.getString(R.string.voice_null), ShadowToast.getTextOfLatestToast());
        row(voices, 0).performClick();
        assertEquals(lost, shadowOf(home).getNextStartedActivity().getIntExtra("_id", 0));

        home.findViewById(R.id.home_classify_img).performClick();
        settle();
        RecyclerView photos = page(home, PhotoAdapter.class);
        int placeholders = 0;
        for (int i = 0; i < 2; i++) {
            placeholders += ((ImageView) row(photos, i)).getScaleType() == ImageView.ScaleType.CENTER ? 1 : 0;
        }
        // Of the two photo records, only Blank shows the placeholder.
        assertEquals(1, placeholders);
    }

    @Test
    public void todosAreTickedUntickedAndReorderedByDrag() throws Exception {
        Application app = (Application) fresh(false);
        saveNote("Chores", "buy milk", null, null);
        saveNote("Calls", "call mum", null, null);
        MainActivity home = launch();
        home.findViewById(R.id.home_classify_todo).performClick();
        settle();
        RecyclerView todos = page(home, TodoAdapter.class);
        String top = text(row(todos, 1), R.id.touch_todo_content);
        String second = text(row(todos, 2), R.id.touch_todo_content);

        // Dragging the top item by its handle below the second swaps their stored order.
        String topOrder = order(top), secondOrder = order(second);
        drag(todos, 1, 1.5f);
        settle();
        assertEquals(second, text(row(todos, 1), R.id.touch_todo_content));
        assertEquals(secondOrder, order(top));
        assertEquals(topOrder, order(second));

        // Ticking one stores it done and tells the widget; a second tick right after is undone.
        shadowOf(app).clearBroadcastIntents();
        ((CheckBox) row(todos, 1).findViewById(R.id.touch_todo_checkbox)).performClick();
        CheckBox hasty = (CheckBox) row(todos, 2).findViewById(R.id.touch_todo_checkbox);
        hasty.performClick();
        assertFalse(hasty.isChecked());
        idle(400);
        assertEquals(1, count("select count(*) from ToDo where _recover = 1 and _todo_content = ?", second));
        assertEquals(0, count("select count(*) from ToDo where _recover = 1 and _todo_content = ?", top));
        // The first broadcast sent after the tick is the widget refresh.
        assertEquals("com.evrarel.notes.widget.action.APPWIDGET_REFRESH", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The done one is out of the list; the "more" row brings it back, ticked, and unticking reopens it.
        assertEquals(View.VISIBLE, row(todos, 2).findViewById(R.id.touch_more).getVisibility());
        row(todos, 2).performClick();
        settle();
        CheckBox done = (CheckBox) row(todos, 2).findViewById(R.id.touch_todo_checkbox);
        assertEquals(second, text(row(todos, 2), R.id.touch_todo_content));
        assertTrue(done.isChecked());
        // Real time must pass after the last tick, or the untick would be refused as another hasty
        // tap.
        Thread.sleep(750);
        done.performClick();
        idle(400);
        assertEquals(0, count("select count(*) from ToDo where _recover = 1"));
        assertEquals(second, text(row(todos, 1), R.id.touch_todo_content));
    }

    /** Two quick drags, made before the database takes their writes, store each item at the order of its new place. */
    @Test
    public void quickDragsStoreTheOrderShown() {
        fresh(false);
        for (String todo : new String[]{"one", "two", "three", "four"}) {
            saveNote("Note " + todo, todo, null, null);
        }
        MainActivity home = launch();
        home.findViewById(R.id.home_classify_todo).performClick();
        settle();
        RecyclerView todos = page(home, TodoAdapter.class);
        List<String> shown = new ArrayList<>(), orders = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            shown.add(text(row(todos, i), R.id.touch_todo_content));
            orders.add(order(shown.get(i - 1)));
        }
        // The database is busy meanwhile, so both swaps are made before their writes run.
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        // The test thread holds an open transaction, so the writes the drags queue must wait until
        // it ends.
        db.beginTransaction();
        drag(todos, 1, 1.5f);
        drag(todos, 3, 1.5f);
        db.setTransactionSuccessful();
        db.endTransaction();
        settle();
        for (int i = 1; i <= 4; i++) {
            String moved = shown.get(i % 2 == 1 ? i : i - 2);
            assertEquals(moved, text(row(todos, i), R.id.touch_todo_content));
            assertEquals(orders.get(i - 1), order(moved));
        }
    }

    /** Drags the item at the position by its handle down by this many rows, a frame after each move. */
    private static void drag(RecyclerView todos, int position, float rows) {
        View handle = row(todos, position).findViewById(R.id.touch_todo_handle);
        // The touch point is the centre of the handle in list coordinates, which is the handle's
        // own offsets plus the row's top.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row(todos, position).getTop() + handle.getTop() + handle.getHeight() / 2f;
        float step = row(todos, position).getHeight() * rows;
        // An offscreen canvas lets the list be measured, laid out and drawn after each of the four
        // moves, as a real frame would, so the drag follows the finger step by step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(todos.getWidth(), todos.getHeight(), Bitmap.Config.ARGB_8888));
        touch(todos, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(todos, MotionEvent.ACTION_MOVE, x, y + step * i / 4);
            todos.measure(View.MeasureSpec.makeMeasureSpec(todos.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(todos.getHeight(), View.MeasureSpec.EXACTLY));
            todos.layout(todos.getLeft(), todos.getTop(), todos.getRight(), todos.getBottom());
            todos.draw(canvas);
        }
        // The finger lifts at the full distance, which is the row height times rows.
        touch(todos, MotionEvent.ACTION_UP, x, y + step);
    }

    private static String order(String todo) {
        Cursor c = DatabaseHelper.getDatabase().rawQuery("select _todo_order from ToDo where _todo_content = ?", new String[]{todo});
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

}
