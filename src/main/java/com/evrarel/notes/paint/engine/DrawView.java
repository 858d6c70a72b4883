/*
 * Drawing canvas that turns touches into marks on an off-screen ARGB layer the size of the view.
 * Freehand strokes and the eraser write to the layer on every move. Lines, shapes, stickers and
 * text are only previewed in onDraw during the gesture and are written to the layer when the
 * finger lifts. Tool settings are set from outside and read when a touch starts.
 * PaintMainActivity.sIsDrawing is true only between a down and its up or cancel.
 */
package com.evrarel.notes.paint.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.evrarel.notes.paint.PaintMainActivity;
import com.evrarel.notes.paint.model.PaintPoint;
import com.evrarel.notes.paint.model.PaintStroke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drawing surface. The background colour and the background image (setImageBitmap) are drawn by
 * the view itself; pen strokes, shapes, stickers and text go onto a transparent layer above them,
 * which the eraser clears back to the background.
 * Paint modes: 0 pen (drawing the current shape), 1 eraser, 3 paste the copy bitmap, 5 text.
 * Shapes: 0 line, 1 polyline, 2 rectangle, 3 hexagon, 4 ellipse, 5 freehand.
 */
public class DrawView extends ImageView {
    public static int sTouchMode = 0;

    /**
     * Holds everything drawn and is null until the view first gets a non-zero size; mLayerCanvas
     * writes into it.
     */
    private Bitmap mLayer;
    private Canvas mLayerCanvas;
    private final PaintStroke mStroke = new PaintStroke();
    /**
     * mStart anchors a shape; mMid is the last midpoint a freehand stroke reached, where its next
     * segment begins.
     */
    private final PaintPoint mStart = new PaintPoint();
    private final PaintPoint mMid = new PaintPoint();
    /**
     * End point of the last polyline segment; while it is non-null the polyline stays open and the
     * next touch continues from it.
     */
    private PaintPoint mLastVertex;
    /**
     * Position of the previous touch event, written at the end of onTouchEvent, so during
     * ACTION_MOVE it still holds the prior point.
     */
    private float mX;
    private float mY;
    private boolean mTouching;

    private int mPaintMode = 0;
    private int mShape = 5;
    private int mPenSize = 16;
    private int mColor = 0xff1b1b1b;
    private String mPaintText;
    private Bitmap mCopyBitmap;

    public DrawView(Context context) {
        super(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getPaintMode() {
        return mPaintMode;
    }

    public void setPaintMode(int mode) {
        mPaintMode = mode;
    }

    public void setPenSize(int size) {
        mPenSize = size;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setPaintText(String text) {
        mPaintText = text;
    }

    public void setCopyBitmap(Bitmap bitmap) {
        mCopyBitmap = bitmap;
    }

    public int getCurrentShape() {
        return mShape;
    }

    public void setShape(int shape) {
        mShape = shape;
    }

    /**
     * Drops the shape in progress (the open polyline).
     */
    public void resetShape() {
        mLastVertex = null;
        invalidate();
    }

    /**
     * Removes everything drawn; the background colour and image stay.
     */
    public void clearCanvas() {
        if (mLayer != null) {
            mLayer.eraseColor(Color.TRANSPARENT);
        }
        mLastVertex = null;
        invalidate();
    }

    /**
     * Writes the background and the drawing to path: JPEG when type is 1, otherwise PNG.
     */
    public void saveImage(String path, int type) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // draw renders ImageView's background and image and then the layer through onDraw, so the
        // file matches the screen, including a shape preview shown mid-gesture.
        draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(type == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the old layer; with no layer yet, mLayerCanvas stays null and
        // onTouchEvent ignores touches.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mLayerCanvas = new Canvas(layer);
        if (mLayer != null) {
            // The old drawing is copied at the top-left corner, so shrinking cuts it off: a
            // 1080x1920 layer resized to 1080x1000 loses everything below y = 1000.
            mLayerCanvas.drawBitmap(mLayer, 0, 0, null);
        }
        mLayer = layer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLayer != null) {
            canvas.drawBitmap(mLayer, 0, 0, null);
        }
        // Previews go only to the screen canvas at the latest touch point, so nothing reaches the
        // layer before ACTION_UP.
        if (mTouching && !isFreehand()) {
            drawPending(canvas, mX, mY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayerCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                PaintMainActivity.sIsDrawing = true;
                mTouching = true;
                mStroke.paint = newPaint();
                mStroke.path = new Path();
                // A polyline goes on from its last vertex.
                boolean polyline = mPaintMode == 0 && mShape == 1 && mLastVertex != null;
                // For example, after a segment ending at (300, 200), touching at (50, 50) and
                // lifting at (400, 100) draws from (300, 200) to (400, 100).
                mStart.coordX = polyline ? mLastVertex.coordX : x;
                mStart.coordY = polyline ? mLastVertex.coordY : y;
                mMid.coordX = x;
                mMid.coordY = y;
                if (isFreehand()) {
                    mLayerCanvas.drawPoint(x, y, mStroke.paint);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isFreehand()) {
                    // Each move draws a quadratic curve from the previous midpoint, bent through
                    // the previous touch point, to the new midpoint. For example, mid (10,10),
                    // previous (20,10) and current (30,20) draw from (10,10) via (20,10) to
                    // (25,15).
                    float midX = (x + mX) / 2;
                    float midY = (y + mY) / 2;
                    mStroke.path.reset();
                    mStroke.path.moveTo(mMid.coordX, mMid.coordY);
                    mStroke.path.quadTo(mX, mY, midX, midY);
                    mLayerCanvas.drawPath(mStroke.path, mStroke.paint);
                    mMid.coordX = midX;
                    mMid.coordY = midY;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isFreehand()) {
                    mStroke.path.reset();
                    mStroke.path.moveTo(mMid.coordX, mMid.coordY);
                    mStroke.path.lineTo(x, y);
                    mLayerCanvas.drawPath(mStroke.path, mStroke.paint);
                } else {
                    drawPending(mLayerCanvas, x, y);
                    if (mPaintMode == 0 && mShape == 1) {
                        mLastVertex = new PaintPoint();
                        mLastVertex.coordX = x;
                        mLastVertex.coordY = y;
                    }
                }
                mTouching = false;
                PaintMainActivity.sIsDrawing = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel writes nothing, and with mTouching false the pending shape, sticker or
                // text preview disappears.
                mTouching = false;
                PaintMainActivity.sIsDrawing = false;
                break;
        }
        mX = x;
        mY = y;
        invalidate();
        return true;
    }

    private boolean isFreehand() {
        // The eraser is always freehand and paste and text never are; every other mode is freehand
        // only with shape 5.
        return mPaintMode == 1 || (mPaintMode != 3 && mPaintMode != 5 && mShape == 5);
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(PaintMainActivity.sAntiAlias);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(mPenSize);
        paint.setColor(mColor);
        if (mPaintMode == 1) {
            // CLEAR turns layer pixels transparent so the background shows through again.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return paint;
    }

    /**
     * Draws the sticker, the text or the shape that the touch at (x, y) makes.
     */
    private void drawPending(Canvas canvas, float x, float y) {
        if (mPaintMode == 3) {
            if (mCopyBitmap != null) {
                // The sticker is centred on the touch point, e.g. a 100x80 bitmap at (200, 200) is
                // drawn from (150, 160).
                canvas.drawBitmap(mCopyBitmap, x - mCopyBitmap.getWidth() / 2f, y - mCopyBitmap.getHeight() / 2f, null);
            }
            return;
        }
        if (mPaintMode == 5) {
            if (!TextUtils.isEmpty(mPaintText)) {
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(mColor);
                // Text size is three times the pen size, e.g. 48 px for the default 16.
                textPaint.setTextSize(mPenSize * 3);
                canvas.drawText(mPaintText, x, y, textPaint);
            }
            return;
        }
        // The box is normalised, so dragging in any direction gives left <= right and top <=
        // bottom.
        RectF box = new RectF(Math.min(mStart.coordX, x), Math.min(mStart.coordY, y),
                Math.max(mStart.coordX, x), Math.max(mStart.coordY, y));
        switch (mShape) {
            case 0:
            case 1:
                canvas.drawLine(mStart.coordX, mStart.coordY, x, y, mStroke.paint);
                break;
            case 2:
                canvas.drawRect(box, mStroke.paint);
                break;
            case 3:
                Path hexagon = new Path();
                // For example, box 0..100 by 0..60 gives vertices (0,30), (25,0), (75,0),
                // (100,30), (75,60), (25,60).
                hexagon.moveTo(box.left, box.centerY());
                hexagon.lineTo(box.left + box.width() / 4, box.top);
                hexagon.lineTo(box.right - box.width() / 4, box.top);
                hexagon.lineTo(box.right, box.centerY());
                hexagon.lineTo(box.right - box.width() / 4, box.bottom);
                hexagon.lineTo(box.left + box.width() / 4, box.bottom);
                hexagon.close();
                canvas.drawPath(hexagon, mStroke.paint);
                break;
            case 4:
                canvas.drawOval(box, mStroke.paint);
                break;
        }
    }
}
