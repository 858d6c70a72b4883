/*
 * Draws a round toggle icon: a filled circle with two stroked bars that morph between a plus sign
 * and a check mark. The eight floats in points hold the two bars' end points. onBoundsChange
 * insets the bounds and resets them to the plus shape. toggle flips between animateIn (to the
 * check) and animateOut (back to the plus). Each animation drives the points, a rotation fraction
 * and both paint colours through the Property objects declared at the bottom. draw reads that
 * shared state on every frame, spinning each bar about its own midpoint.
 */
package com.evrarel.notes.ui;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.evrarel.mixnote.R;

public class CheckToggleDrawable extends Drawable {

    /**
     * One decelerating interpolator is shared by every instance, so each 280 ms morph starts fast
     * and eases into its final shape.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();

    private Context context;

    /**
     * Fraction from 0 to 1; draw multiplies it by 180 degrees.
     */
    private float rotation;
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * Starts false, so the first toggle call runs animateIn.
     */
    private boolean expanded;

    private final RectF bounds = new RectF();
    /**
     * Four interleaved (x, y) pairs: pairs 0 and 1 are the ends of the first bar, pairs 2 and 3
     * the ends of the second.
     */
    private float[] points = new float[8];
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private int lineColor;
    private int fillColor;
    /**
     * Read from a dimension resource and used only as the bars' stroke width.
     */
    private int padding = 0;

    public CheckToggleDrawable(Context ctx, int lineColor, int fillColor) {
        super();

        this.context = ctx;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.padding = ctx.getResources().getDimensionPixelSize(R.dimen.home_img_padding);
        // Runs after padding and both colours are set, because the paints copy those values.
        initPaints();
    }

    private float pointX(int index) {
        return points[xIndex(index)];
    }

    private float pointY(int index) {
        return points[yIndex(index)];
    }

    /**
     * Pair index to array slot, e.g. pair 3 maps to x at 6 and, through yIndex, y at 7.
     */
    private int xIndex(int index) {
        return index * 2;
    }

    private int yIndex(int index) {
        return xIndex(index) + 1;
    }

    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(padding);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
    }

    /**
     * Lays the bars out as a plus sign across the inset rect; these are the same targets
     * animateOut uses.
     */
    private void updatePoints() {
        points[0] = bounds.left;    // Start of horizontal bar
        points[1] = bounds.centerY();
        points[2] = bounds.right;   // End of horizontal bar
        points[3] = bounds.centerY();
        points[4] = bounds.centerX();   // Start of vertical bar
        points[5] = bounds.top;
        points[6] = bounds.centerX();   // End of vertical bar
        points[7] = bounds.bottom;
    }

    /**
     * Chooses the animation from the state before flipping it, so calls alternate between check
     * and plus.
     */
    public void toggle() {
        if (expanded) {
            animateOut();
        }
        else {
            animateIn();
        }

        expanded = !expanded;
    }

    /**
     * For source bounds (0,0,100,100) the inset rect is 25..75. The first bar moves to
     * (25,50)-(50,75), and the second bar moves to (85,25)-(50,75), forming a check whose long arm
     * overshoots the right edge by 10.
     */
    public void animateIn() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(this, x0Property, bounds.left),
                ObjectAnimator.ofFloat(this, y0Property, bounds.centerY()),
                ObjectAnimator.ofFloat(this, x1Property, bounds.centerX()),
                ObjectAnimator.ofFloat(this, y1Property, bounds.bottom),
                ObjectAnimator.ofFloat(this, x2Property, bounds.right + 10),
                ObjectAnimator.ofFloat(this, y2Property, bounds.centerX() / 2),
                ObjectAnimator.ofFloat(this, x3Property, bounds.centerX()),
                ObjectAnimator.ofFloat(this, y3Property, bounds.bottom),
                ObjectAnimator.ofFloat(this, rotationProperty, 0, 1),
                ObjectAnimator.ofObject(this, lineColorProperty, colorEvaluator, lineColor),
                ObjectAnimator.ofObject(this, bgColorProperty, colorEvaluator, fillColor)
        );
        set.setDuration(280);
        set.setInterpolator(interpolator);
        set.start();
    }

    public void animateOut() {

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(this, x0Property, bounds.left),
                ObjectAnimator.ofFloat(this, y0Property, bounds.centerY()),
                ObjectAnimator.ofFloat(this, x1Property, bounds.right),
                ObjectAnimator.ofFloat(this, y1Property, bounds.centerY()),
                ObjectAnimator.ofFloat(this, x2Property, bounds.centerX()),
                ObjectAnimator.ofFloat(this, y2Property, bounds.top),
                ObjectAnimator.ofFloat(this, x3Property, bounds.centerX()),
                ObjectAnimator.ofFloat(this, y3Property, bounds.bottom),
                ObjectAnimator.ofFloat(this, rotationProperty, 0, 1),               // Rotation animation
                ObjectAnimator.ofObject(this, lineColorProperty, colorEvaluator, lineColor),
                ObjectAnimator.ofObject(this, bgColorProperty, colorEvaluator, fillColor)
        );
        set.setDuration(280);
        set.setInterpolator(interpolator);
        set.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is the inset rect's centre x, e.g. 50 for source bounds (0,0,100,100), so the
        // circle spans the full source width there.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.centerX(), fillPaint);

        canvas.save();
        // Rotating about the bar's own midpoint spins it in place instead of swinging it around
        // the canvas.
        canvas.rotate(180 * rotation, (pointX(0) + pointX(1)) / 2, (pointY(0) + pointY(1)) / 2);
        canvas.drawLine(pointX(0), pointY(0), pointX(1), pointY(1), strokePaint);
        canvas.restore();

        canvas.save();
        canvas.rotate(180 * rotation, (pointX(2) + pointX(3)) / 2, (pointY(2) + pointY(3)) / 2);
        canvas.drawLine(pointX(2), pointY(2), pointX(3), pointY(3), strokePaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Pixels outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // For bounds (0,0,100,100), the width is 100 and pad is 25, so the bars fit in 25..75.
        int pad = bounds.width() / 4;
        // All four sides use the width-derived pad, including top and bottom.
        this.bounds.left = bounds.left + pad;
        this.bounds.right = bounds.right - pad;
        this.bounds.top = bounds.top + pad;
        this.bounds.bottom = bounds.bottom - pad;
        // Resets to the plus shape regardless of expanded, so a resize discards a drawn check.
        updatePoints();
    }

    /**
     * Base for animating a single coordinate of a point pair. The index selects the pair, not the
     * array slot.
     */
    private abstract class PointProperty extends Property<CheckToggleDrawable, Float> {

        protected int index;

        private PointProperty(int index) {
            super(Float.class, "point_" + index);
            this.index = index;
        }
    }

    private class XProperty extends PointProperty {

        private XProperty(int index) {
            super(index);
        }

        @Override public Float get(CheckToggleDrawable object) {
            return object.pointX(index);
        }

        @Override public void set(CheckToggleDrawable object, Float value) {
            // The write goes straight into points. invalidateSelf redraws the enclosing drawable,
            // which is the instance every animator here targets.
            object.points[object.xIndex(index)] = value;
            invalidateSelf();
        }
    }

    private class YProperty extends PointProperty {

        private YProperty(int index) {
            super(index);
        }

        @Override public Float get(CheckToggleDrawable object) {
            return object.pointY(index);
        }

        @Override public void set(CheckToggleDrawable object, Float value) {
            object.points[object.yIndex(index)] = value;
            invalidateSelf();
        }
    }

    /**
     * The colour and rotation setters do not invalidate. Their changes appear because the point
     * animators in the same set request a redraw on each frame.
     */
    private Property<CheckToggleDrawable, Integer> bgColorProperty = new Property<CheckToggleDrawable, Integer>(Integer.class, "bg_color") {
        @Override
        public Integer get(CheckToggleDrawable object) {
            return object.fillPaint.getColor();
        }

        @Override
        public void set(CheckToggleDrawable object, Integer color) {
            object.fillPaint.setColor(color.intValue());
        }
    };

    private Property<CheckToggleDrawable, Integer> lineColorProperty = new Property<CheckToggleDrawable, Integer>(Integer.class, "line_color") {
        @Override
        public Integer get(CheckToggleDrawable object) {
            return object.strokePaint.getColor();
        }

        @Override
        public void set(CheckToggleDrawable object, Integer color) {
            object.strokePaint.setColor(color.intValue());
        }
    };

    private Property<CheckToggleDrawable, Float> rotationProperty = new Property<CheckToggleDrawable, Float>(Float.class, "rotation") {
        @Override
        public Float get(CheckToggleDrawable object) {
            return object.rotation;
        }

        @Override
        public void set(CheckToggleDrawable object, Float rotation) {
            object.rotation = rotation;
        }
    };

    /**
     * One X and one Y property per pair. They are instance fields, so they exist before the
     * constructor body runs and before any animation.
     */
    private PointProperty x0Property = new XProperty(0);
    private PointProperty y0Property = new YProperty(0);
    private PointProperty x1Property = new XProperty(1);
    private PointProperty y1Property = new YProperty(1);
    private PointProperty x2Property = new XProperty(2);
    private PointProperty y2Property = new YProperty(2);
    private PointProperty x3Property = new XProperty(3);
    private PointProperty y3Property = new YProperty(3);

}
