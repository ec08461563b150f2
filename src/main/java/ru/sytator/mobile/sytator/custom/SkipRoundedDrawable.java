package ru.sytator.mobile.sytator.custom;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Translucent background of the double-tap skip areas over the player: rounded on the inner side (the
 * right side for the left area, the left side for the right area), square at the screen edge.
 */
public class SkipRoundedDrawable extends Drawable {
    private final boolean left;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SkipRoundedDrawable(boolean left) {
        this.left = left;
        paint.setColor(0x40FFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = b.height() / 2f;
        // The outer side is pushed out by the radius so only the inner corners show rounded.
        rect.set(left ? b.left - radius : b.left, b.top, left ? b.right : b.right + radius, b.bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
