/*
 * Zoomable image view driven by one Matrix. fitImage resets it to a centred fit whenever the image
 * or the view size changes. Pinch and double tap scale it about the gesture's focus, and drags
 * translate it. Every scale or pan goes through applyMatrix, which re-centres or clamps the mapped
 * image bounds before handing the matrix to the view.
 */
package com.evrarel.notes.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.evrarel.frame.http.image.CacheImageView;

/**
 * An image fitted to the view that zooms by pinch or double tap (1x to 4x) and pans while zoomed.
 * A single tap goes to the OnSingleClickListener.
 */
public class Scrollable extends CacheImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * Zoom is relative to the fitted size and kept in 1..MAX_ZOOM; the matrix also holds the
     * fitted scale, so the two differ.
     */
    private float zoom = 1f;
    private OnSingleClickListener singleClickListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public interface OnSingleClickListener {
        void onSingleClick();
    }

    public Scrollable(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onSingleClick();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: when zoomed, the factor 1/zoom returns to exactly 1;
                // otherwise it doubles.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // GestureDetector reports scroll distance as previous minus current position, so
                // it is negated to make the image follow the finger.
                matrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnSingleClickImage(OnSingleClickListener listener) {
        singleClickListener = listener;
    }

    /** Whether the zoomed image can move to show more on the right (direction > 0) or left (< 0). */
    public boolean canScrollBy(int direction) {
        if (!imageRect()) {
            return false;
        }
        // The 0.5 px margin absorbs float rounding, so an edge flush with the view does not count
        // as scrollable.
        return direction > 0 ? rect.right > getWidth() + 0.5f : direction < 0 && rect.left < -0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and every touch is consumed.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private boolean imageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return false;
        }
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the intrinsic bounds through the current matrix into the shared rect, giving the
        // image's on-screen rectangle.
        matrix.mapRect(rect);
        return true;
    }

    /** Centres the whole image in the view at zoom 1. */
    private void fitImage() {
        zoom = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        // Without a drawable or before layout, the matrix stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested zoom is clamped and the matrix is scaled only by its ratio to the current
        // zoom, e.g. zoom 3 with factor 2 clamps to 4 and scales by 4/3.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        applyMatrix();
    }

    /** Keeps the image on screen: centred on an axis where it is smaller than the view. */
    private void applyMatrix() {
        if (imageRect()) {
            // If the image is narrower than the view it is centred; if wider, any gap at an edge
            // is closed. For example, view width 1000 and an image from 50 to 1650 give dx = -50,
            // moving the left edge to 0.
            float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
                    : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
            float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
                    : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
