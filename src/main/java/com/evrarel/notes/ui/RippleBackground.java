/*
 * Animated view that draws three concentric accent-coloured circles from its centre, each growing
 * and fading as a shared phase loops from 0 to 1. The animator only triggers redraws, and onDraw
 * derives every ring's radius and alpha from the current phase.
 */
package com.evrarel.notes.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.evrarel.mixnote.R;

/** Rings that grow from the centre and fade out, over and over, between start() and stop(). */
public class RippleBackground extends View {
    private static final int RINGS = 3;
    private static final long DURATION_MS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    public void start() {
        // This guard keeps a second call from restarting the loop at phase 0.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stop() {
        // After cancel the animator is no longer started, so the redraw requested here draws no
        // rings.
        animator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animator.isStarted()) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        float phase = (Float) animator.getAnimatedValue();
        for (int i = 0; i < RINGS; i++) {
            // Rings are a third of a cycle apart and wrap at 1. For example, phase 0.5 gives 0.5,
            // 0.83 and 0.17, and p = 0.5 draws half the maximum radius at alpha 76.
            float p = (phase + (float) i / RINGS) % 1f;
            paint.setAlpha((int) (255 * (1 - p) * 0.6f));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * p, paint);
        }
    }
}
