/*
 * Shares a note as one long picture under Robolectric's native graphics, so the capture really
 * draws, and then reads back the stitched PNG's size and pixels. shareAsPicture taps Share, then
 * the picture choice, and keeps the main looper and layout going while the loading dialog shows;
 * the chooser intent that follows is what the tests inspect. EditorSupport.freshStart must run
 * first in each test, since it sets up the database, the media provider and the permissions the
 * capture needs. The second test takes the refusal path, where no share starts and a text prompt
 * shows instead.
 */
package com.evrarel.notes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The note shared as one long picture: its screens stitched on a background, with the watermark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScreenshotTest {

    /** Share → "as a picture", then lets the capture scroll and save page after page until something is shared. */
    private static Intent shareAsPicture(EditActivity editor) throws InterruptedException {
        // Picks the picture option from the dialog the share item opens.
        shadowOf(editor).clickMenuItem(R.id.tool_menu_share);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.share_by_img).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Up to 600 rounds of 10 ms real sleep and 100 ms of looper time, laying the window out
        // each round, since the capture scrolls the list and needs fresh layouts.
        for (int i = 0; i < 600 && loading.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            EditorSupport.layout(editor);
        }
        EditorSupport.settle();
        // Null when nothing was started, as on the too-long path.
        Intent shared = shadowOf(editor).getNextStartedActivity();
        return shared;
    }

    private static long noteOfLines(int lines) {
        StringBuilder text = new StringBuilder("first line");
        for (int i = 2; i <= lines; i++) {
            text.append("\nline ").append(i);
        }
        return DataTestSupport.saveNote(text.toString(), "buy milk", null, null);
    }

    @Test
    public void sharesTheNoteAsOneLongPicture() throws Exception {
        EditorSupport.freshStart();
        long id = noteOfLines(60);
        // Opens the saved note through the lock intent; the second argument is 1 here, where
        // EditorNoteTest passes 0.
        EditActivity editor = EditorSupport.open(AgentActivity.createEditIntentWithLock(DataTestSupport.app(), 1, (int) id, 0L, 0));
        View list = editor.findViewById(R.id.editRecyclerView);

        Intent chooser = shareAsPicture(editor);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(png.getPath().endsWith(".png"));
        Bitmap picture = BitmapFactory.decodeFile(png.getPath());
        Rect frame = new Rect();
        // The background drawable's padding is the frame around the list, so width = left padding
        // + list width + right padding.
        ResourcesCompat.getDrawable(editor.getResources(), R.drawable.share_note_bgimage, null).getPadding(frame);
        int w = picture.getWidth(), h = picture.getHeight();
        assertEquals(frame.left + list.getWidth() + frame.right, w);
        // Several screens of the list, one under the other.
        assertTrue(h > 3 * list.getHeight());
        // The corner pixel checks the outer background.
        assertEquals(Color.WHITE, picture.getPixel(2, 2));
        // The note's rows lie on white, beside their text.
        int content = picture.getPixel(frame.left + list.getWidth() / 2, frame.top + list.getHeight() / 2);
        assertTrue(Color.red(content) > 240 && Color.green(content) > 240 && Color.blue(content) > 240);
        // The mark is drawn this far in from the left and bottom edges.
        int inset = editor.getResources().getDimensionPixelSize(R.dimen.share_note_mark_left);
        // One mark pixel just inside the bottom-left inset, and one at the bottom-right corner.
        assertEquals(0xFF2E7D32, picture.getPixel(inset + 2, h - inset - 2));
        assertEquals(0xFFFF8F00, picture.getPixel(w - 2, h - 2));
        // The pieces are gone once stitched.
        assertEquals(0, new File(AppUtils.cacheDir).list((d, name) -> name.endsWith(".jpg")).length);
    }

    /** A note of more than 40 screens is not captured: a prompt offers to share it as text. */
    @Test
    public void aVeryLongNoteIsOfferedAsText() throws Exception {
        EditorSupport.freshStart();
        // 900 lines is far past the screen limit named in the test's comment.
        long id = noteOfLines(900);
        EditActivity editor = EditorSupport.open(AgentActivity.createEditIntentWithLock(DataTestSupport.app(), 1, (int) id, 0L, 0));
        // No share intent is started at all.
        assertNull(shareAsPicture(editor));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(editor.getString(R.string.share_long_img_prompt),
                ((TextView) prompt.findViewById(R.id.confirm_dialog_message)).getText().toString());
        // Accepting the prompt shares the note as text instead.
        prompt.findViewById(R.id.confirm_dialog_positive).performClick();
        EditorSupport.settle();
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The whole text goes out, down to its last line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("line 900"));
    }
}
