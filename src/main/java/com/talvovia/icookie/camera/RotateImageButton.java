package com.talvovia.icookie.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

/**
 * A sub class of ImageButton that can rotate its image to a specified direction.
 */
public class RotateImageButton extends ImageButton {
    private int currentDegree = 0;    // init rotated degrees
    private int startDegree = 0;    // rotated degrees when animation starts
    private int targetDegree = 0;    // rotate degree of pending animation
    private boolean clockwise = false;    // clockwise or counter clockwise
    private long startTime = 0;    // animation start time
    private long endTime = 0;    // animation end time

    /**
     * Constructor of RotateImageButton
     */
    public RotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the degree of the direction to rotate the image.
     */
    public void setDegree(int degree) {
        // Java's % keeps the dividend's sign, so a negative input is shifted by 360; for example,
        // -90 becomes 270.
        degree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
        // Asking again for the current target returns early, so an animation already running is
        // not restarted.
        if (degree == targetDegree) return;

        targetDegree = degree;
        startDegree = currentDegree;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        int diff = targetDegree - currentDegree;
        diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]
        // Make it in range [-179, 180]. That is, it needs to rotate counter
        // clockwise 179 degree in stead of clockwise 181 degree
        diff = diff > 180 ? diff - 360 : diff;
        clockwise = diff >= 0;
        // The duration follows the speed of 540 degrees per second; for example, a 180-degree turn
        // lasts 180 * 1000 / 540 = 333 ms.
        endTime = startTime + Math.abs(diff) * 1000 / 540;
        invalidate();
    }

    /**
     * Sets the degree of the direction to rotate the image without animation.
     */
    public void setDegreeInstant(int degree) {
        degree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
        if (degree == targetDegree) return;

        targetDegree = degree;
        startDegree = currentDegree;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        int diff = targetDegree - currentDegree;
        diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]
        // Make it in range [-179, 180]. That is, it needs to rotate counter
        // clockwise 179 degree in stead of clockwise 181 degree
        diff = diff > 180 ? diff - 360 : diff;
        clockwise = diff >= 0;
        // With endTime equal to startTime, the next onDraw fails the time < endTime test and jumps
        // straight to the target.
        endTime = startTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null) return;

        Rect b = d.getBounds();
        int w = b.right - b.left;
        int h = b.bottom - b.top;
        if (w == 0 || h == 0) return; // nothing to draw
        if (currentDegree != targetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < endTime) {
                int deltaTime = (int)(time - startTime);
                // Multiplying before dividing keeps precision; for example, 100 ms elapsed gives
                // 100 * 540 / 1000 = 54 degrees.
                int degree = startDegree + (clockwise ? deltaTime : -deltaTime)
                        * 540 / 1000; // rotating speed is 540 degrees per second
                currentDegree = (degree >= 0) ? degree % 360 : degree % 360 + 360;
                // Redraw again until endTime passes.
                invalidate();
            } else {
                currentDegree = targetDegree;
            }
        }
        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getHeight() - getPaddingTop() - getPaddingBottom();
        int sc = canvas.getSaveCount();
        // Move the origin to the centre of the padded content area so the rotation pivots there.
        canvas.translate(getPaddingLeft() + (availW / 2),
                getPaddingTop() + (availH / 2));
        // The degree is negated, so a growing degree turns the image counterclockwise on screen.
        canvas.rotate(-currentDegree);
        // Shift back by half the drawable size so its centre sits on the pivot.
        canvas.translate(-w / 2, -h / 2);
        d.draw(canvas);
        canvas.restoreToCount(sc);
    }
}
