/*
 * Draws a light grey ring with a colored arc over it, whose sweep is the progress out of 100,
 * starting at the top and running clockwise. setProgressWithAnimation moves progress over half a
 * second and invalidates on every animation frame, so onDraw always uses the latest value.
 */
package com.melvetro.ovpn.tunnel.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** An arc from 0 to 100 around a grey ring. */
public class CircleProgressBar extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(12);
        ring.setColor(Color.LTGRAY);
        // Copies the ring's anti-aliasing, stroke style and width so both strokes line up; only
        // the color differs.
        arc.set(ring);
        arc.setColor(Color.RED);
    }

    public void setColor(int color) {
        arc.setColor(color);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgressWithAnimation(float target) {
        // The animation starts from the current value, which may be partway through an earlier
        // animation. The target is not clamped, and any value of 100 or more draws a full circle.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(500);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the 12px stroke so the stroke stays inside the view's edges.
        bounds.set(6, 6, getWidth() - 6, getHeight() - 6);
        canvas.drawOval(bounds, ring);
        // A start angle of -90 degrees is the top of the ring; e.g. progress 25 sweeps 90 degrees
        // to the right side.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, arc);
    }
}
