/*
 * Checks the photo picker in two ways: as the note editor opens it, and on its own. In the first
 * test, the editor's photo button starts the picker for a result, and the test builds the picker
 * from that same intent. It walks the folder panel, picks photos and takes one with the camera.
 * Leaving the editor then saves the note, whose Image rows must hold the picked paths in pick
 * order. In the second test, with a limit of one and no camera cell, the picked path goes out in a
 * broadcast.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The editor's photo button opens the picker; picked photos come back as image rows of the note. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    @Test
    public void picksPhotosFromAFolderIntoTheNote() throws Exception {
        EditorSupport.freshStart();
        File root = new File(DataTestSupport.app().getFilesDir(), "sd");
        // Three pictures in two buckets; Camera holds c.jpg and a.jpg.
        EditorSupport.media(3, EditorSupport.picture(root, "Camera/c.jpg", 60, 40), "b1", "Camera", 300);
        EditorSupport.media(2, EditorSupport.picture(root, "Shots/b.jpg", 50, 40), "b2", "Shots", 200);
        EditorSupport.media(1, EditorSupport.picture(root, "Camera/a.jpg", 40, 40), "b1", "Camera", 100);

        EditActivity editor = EditorSupport.newNote();
        editor.findViewById(R.id.tool_menu_photo).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor asks for at most nine photos.
        assertEquals(9, pick.getIntExtra("MAX_COUNT", 0));

        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        EditorSupport.settle();
        TextView folderButton = (TextView) picker.findViewById(R.id.photo_picker_directory_button);
        RecyclerView folders = (RecyclerView) picker.findViewById(R.id.rv_gallery);
        RecyclerView photos = (RecyclerView) picker.findViewById(R.id.rv_photos);
        EditorSupport.layout(picker);
        // There are three folder rows, with Camera at position 1. There are four cells: the three
        // pictures and the camera cell at position 0, which is used below.
        assertEquals(3, folders.getAdapter().getItemCount());
        assertEquals(4, photos.getAdapter().getItemCount());
        // The folder panel: back closes it first; then a folder is chosen.
        folderButton.performClick();
        EditorSupport.settle();
        EditorSupport.layout(picker);
        // With the folder panel open, back is consumed (it returns true) and only closes the
        // panel, so the picker stays open.
        assertTrue(picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        EditorSupport.settle();
        assertFalse(picker.isFinishing());
        folderButton.performClick();
        EditorSupport.settle();
        EditorSupport.layout(picker);
        View folder = folders.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Camera", ((TextView) folder.findViewById(R.id.tv_dir_name)).getText().toString());
        assertEquals(picker.getString(R.string.picker_image_count, "2"), ((TextView) folder.findViewById(R.id.tv_dir_count)).getText().toString());
        folder.performClick();
        assertEquals("Camera", folderButton.getText().toString());
        EditorSupport.layout(picker);
        // Inside a folder the camera cell is gone, leaving just the folder's two photos.
        assertEquals(2, photos.getAdapter().getItemCount());
        View done = picker.findViewById(R.id.photo_picker_done_layout);
        done.performClick();
        assertFalse("nothing picked: done does nothing", picker.isFinishing());
        for (int i = 0; i < 2; i++) {
            photos.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_photo_btn).performClick();
        }
        assertEquals("2", ((TextView) picker.findViewById(R.id.photo_picker_done_count)).getText().toString());
        // Two taps lit the counter to "2", so done now finishes the picker and hands back both
        // paths.
        done.performClick();
        assertTrue(picker.isFinishing());
        EditorSupport.settle();

        // The camera cell opens the camera; the photo it takes comes back as one more row.
        picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        EditorSupport.settle();
        photos = (RecyclerView) picker.findViewById(R.id.rv_photos);
        EditorSupport.layout(picker);
        assertEquals(4, photos.getAdapter().getItemCount());
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo_btn).performClick();
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera app: it writes a picture at the path the picker asked for,
        // then answers RESULT_OK, which finishes the picker with that photo.
        EditorSupport.picture(new File(output.getPath()).getParentFile(), new File(output.getPath()).getName(), 30, 20);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        EditorSupport.settle();

        // Leaving the editor saves the note. Its Image rows follow pick order: the two tapped
        // Camera photos first, the camera shot last.
        EditorSupport.back(editor);
        List<String> paths = EditorSupport.column("select _image from Image order by _id");
        assertEquals(3, paths.size());
        assertTrue(paths.get(0).endsWith("Camera/c.jpg"));
        assertTrue(paths.get(1).endsWith("Camera/a.jpg"));
        assertEquals(output.getPath(), paths.get(2));
        // The subquery needs exactly one note in the database.
        assertEquals(3, DataTestSupport.count("select count(*) from Image where _note_id = (select _id from Note)"));
    }

    /** A picker that allows one photo: the tapped photo lights "done", which sends it. */
    @Test
    public void picksASinglePhoto() throws Exception {
        EditorSupport.freshStart();
        File root = new File(DataTestSupport.app().getFilesDir(), "sd");
        String photo = EditorSupport.picture(root, "Camera/a.jpg", 40, 40);
        EditorSupport.media(1, photo, "b1", "Camera", 100);
        // MAX_COUNT 1 with SHOW_CAMERA false puts the photo itself at position 0, with no camera
        // cell before it.
        Intent pick = new Intent(DataTestSupport.app(), PhotoPickerActivity.class).putExtra("MAX_COUNT", 1).putExtra("SHOW_CAMERA", false);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        EditorSupport.settle();
        RecyclerView photos = (RecyclerView) picker.findViewById(R.id.rv_photos);
        EditorSupport.layout(picker);
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo_btn).performClick();
        assertEquals("1", ((TextView) picker.findViewById(R.id.photo_picker_done_count)).getText().toString());
        picker.findViewById(R.id.photo_picker_done_layout).performClick();
        assertTrue(picker.isFinishing());
        // Here the result leaves as a broadcast: the latest one carries the path under
        // "pick_photo".
        List<Intent> sent = shadowOf(DataTestSupport.app()).getBroadcastIntents();
        assertEquals(java.util.Arrays.asList(photo), sent.get(sent.size() - 1).getStringArrayListExtra("pick_photo"));
    }
}
