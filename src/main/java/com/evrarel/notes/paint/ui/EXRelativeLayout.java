/*
 * Drives the static DrawView.sTouchMode flag from touches on this layout. A press within 10 pixels
 * of the right edge sets it to 1, and a release while PaintMainActivity.sIsDrawing is true sets it
 * back to 0.
 */
package com.evrarel.notes.paint.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.evrarel.notes.paint.PaintMainActivity;
import com.evrarel.notes.paint.engine.DrawView;

public class EXRelativeLayout extends RelativeLayout {
    private float   lastTouchX;
    /**
     * Set on ACTION_DOWN when the press began at the right edge, and read by that gesture's
     * ACTION_MOVE events.
     */
    private boolean edgeTouch;

    public EXRelativeLayout(Context context) {
        super(context);
    }

    public EXRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EXRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (PaintMainActivity.sIsDrawing)
                    DrawView.sTouchMode = 0;
                break;
        }

        // Never intercepts, so children keep getting the gesture; this method only watches for the
        // release.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastTouchX = event.getX();
        switch (event.getAction()) {
            // getX is in view coordinates, so the right edge is at getWidth(). Example: with width
            // 720, x 712 gives 8, which is under 10 and counts as an edge press; x 700 gives 20
            // and does not.
            case MotionEvent.ACTION_DOWN:
                // A touch close to the right edge switches the draw view's touch mode
                if (Math.abs(lastTouchX - getWidth()) < 10) {
                    edgeTouch = true;
                    DrawView.sTouchMode = 1;
                } else {
                    edgeTouch = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeTouch) {
                    if (Math.abs(lastTouchX - getWidth()) > 20) {
                    }
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                if (PaintMainActivity.sIsDrawing)
                    DrawView.sTouchMode = 0;

                break;
            default:
                return true;
        }
        return true;
    }
}
