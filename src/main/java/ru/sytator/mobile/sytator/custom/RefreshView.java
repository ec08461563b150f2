/*
 * Draws the pull-to-refresh indicator as a stroked arc. pullProgress sets how much of a 270° arc
 * shows, refreshing fixes the arc at 270° and starts it spinning, and reset hides it. While it
 * spins, each onDraw advances the start angle and schedules the next frame.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.dinuscxj.refresh.IRefreshStatus;

/**
 * Refresh indicator of the camera list's pull-to-refresh: an arc that grows with the pull and spins
 * while the list reloads.
 */
public class RefreshView extends View implements IRefreshStatus {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float sweep;
    private float rotation;
    private boolean spinning;

    public RefreshView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF1E88E5);
    }

    @Override
    public void reset() {
        spinning = false;
        sweep = 0;
        invalidate();
    }

    @Override
    public void refreshing() {
        spinning = true;
        sweep = 270;
        invalidate();
    }

    @Override
    public void pullProgress(float pullDistance, float pullProgress) {
        // Progress is capped at 1, e.g. 0.5 gives a 135° arc, and any overpull stays at 270°.
        sweep = 270 * Math.min(1f, pullProgress);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(stroke);
        // The arc is inset by one stroke width, so the thick round-capped stroke stays inside the
        // view.
        arc.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Subtracting 90 starts the arc at the top, twelve o'clock.
        canvas.drawArc(arc, rotation - 90, sweep, false, paint);
        if (spinning) {
            // The arc turns 12° per frame, and the loop stops once reset clears spinning, since no
            // new frame is posted after that.
            rotation = (rotation + 12) % 360;
            postInvalidateOnAnimation();
        }
    }
}
