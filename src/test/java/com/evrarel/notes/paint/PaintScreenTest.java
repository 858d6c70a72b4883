/*
 * Opens the paint screen from a new note's editor and draws strokes by sending touch events to the
 * canvas. It then checks the pixels of the image that comes back into the note. The first visit
 * leaves by the back button and must add nothing. The second visit uses pen size, colour and
 * eraser and returns the drawing through the share button. Native graphics mode makes the drawn
 * pixels real, so the saved bitmap can be checked by colour.
 */
package com.evrarel.notes.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrarel.mixnote.R;
import com.evrarel.notes.activity.EditActivity;
import com.evrarel.notes.activity.EditorSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The editor's paint button opens the paint screen; what is drawn there comes back as an image row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintScreenTest {

    /**
     * Sends a down event at fromX, a move every 10 px while x is below toX, then an up event at
     * toX, all on one row y. For example, 20 to 200 sends moves at 30 through 190.
     */
    private static void stroke(View canvas, float y, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x = fromX + 10; x < toX; x += 10) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * The editor's paint button must start PaintMainActivity. The activity is built from that same
     * intent and laid out so the canvas has a real size.
     */
    private static PaintMainActivity openPaint(EditActivity editor) {
        editor.findViewById(R.id.tool_menu_paint).performClick();
        Intent paint = shadowOf(editor).getNextStartedActivity();
        assertEquals(PaintMainActivity.class.getName(), paint.getComponent().getClassName());
        PaintMainActivity activity = Robolectric.buildActivity(PaintMainActivity.class, paint).setup().get();
        // Without layout the canvas would have no size, and the strokes would have nowhere to
        // land.
        EditorSupport.layout(activity);
        return activity;
    }

    @Test
    public void drawsWithPenSizesColoursAndEraserAndInsertsTheDrawing() throws Exception {
        EditorSupport.freshStart();
        EditActivity editor = EditorSupport.newNote();

        // Leaving the paint screen by its back button sends nothing.
        PaintMainActivity paint = openPaint(editor);
        View canvas = paint.findViewById(R.id.img_canvans);
        stroke(canvas, 100, 20, 200);
        paint.findViewById(R.id.iv_back).performClick();
        assertTrue(paint.isFinishing());
        EditorSupport.settle();

        paint = openPaint(editor);
        canvas = paint.findViewById(R.id.img_canvans);
        View tools = paint.findViewById(R.id.cv_quick_tools);
        paint.findViewById(R.id.iv_pen).performClick();
        // The pen button toggles the quick tools: the first click shows them and the second click
        // hides them.
        assertEquals(View.VISIBLE, tools.getVisibility());
        paint.findViewById(R.id.iv_pen_size_large).performClick();
        paint.findViewById(R.id.iv_pen_color_red).performClick();
        stroke(canvas, 100, 20, 300);
        paint.findViewById(R.id.iv_eraser).performClick();
        // The eraser runs over x 140 to 180 of the red line, so pixel (160, 100) must be white
        // paper again.
        stroke(canvas, 100, 140, 180);
        paint.findViewById(R.id.iv_pen_size_small).performClick();
        paint.findViewById(R.id.iv_pen_color_blue).performClick();
        stroke(canvas, 250, 20, 300);
        paint.findViewById(R.id.iv_pen).performClick();
        assertEquals(View.INVISIBLE, tools.getVisibility());
        paint.findViewById(R.id.iv_share).performClick();
        assertTrue(paint.isFinishing());
        EditorSupport.settle();

        EditorSupport.back(editor);
        List<String> images = EditorSupport.column("select _image from Image");
        // Exactly one image proves that leaving by the back button inserted nothing.
        assertEquals(1, images.size());
        Bitmap drawing = BitmapFactory.decodeFile(images.get(0));
        // The saved drawing has the canvas's own width.
        assertEquals(canvas.getWidth(), drawing.getWidth());
        int red = drawing.getPixel(60, 100), erased = drawing.getPixel(160, 100), blue = drawing.getPixel(60, 250);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 120);
        assertTrue(Color.red(erased) > 200 && Color.green(erased) > 200 && Color.blue(erased) > 200);
        assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 120);
        // The small pen is 16 px wide: 20 px off the blue line the paper is white.
        assertTrue(Color.red(drawing.getPixel(60, 270)) > 200);
        // The large pen is 48 px: 20 px off the red line is still red.
        assertTrue(Color.green(drawing.getPixel(60, 120)) < 120);
    }
}
