/*
 * Keeps the requested progress and the drawn progress apart, so the shaded top band can animate
 * from what is on screen toward the new value.
 */
package com.bratebex.applock.virtualapp.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An app icon that shows progress: the part not yet done (from the top) is shaded; at 100 the
 * plain icon shows.
 */
public class LauncherIconView extends ImageView {

    private final Paint shadePaint = new Paint();
    private int progress = 100;
    /**
     * The value onDraw uses; during an animation it trails progress.
     */
    private float shownProgress = 100;
    private ValueAnimator animator;

    public LauncherIconView(Context context) {
        this(context, null);
    }

    public LauncherIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int percent, boolean animate) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, percent));
        // A running animation is cancelled first so it cannot keep writing shownProgress after
        // this call.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            // Starting from shownProgress lets an interrupted animation carry on from where the
            // band is currently drawn.
            animator = ValueAnimator.ofFloat(shownProgress, progress);
            animator.setDuration(300);
            animator.addUpdateListener(a -> {
                shownProgress = (Float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            shownProgress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shownProgress < 100) {
            // Band height is the unfinished share: a height of 200 at 25 shades the top 150
            // pixels.
            canvas.drawRect(0, 0, getWidth(), getHeight() * (100 - shownProgress) / 100f, shadePaint);
        }
    }
}
