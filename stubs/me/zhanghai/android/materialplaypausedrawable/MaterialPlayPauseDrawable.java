// Stand-in for materialplaypausedrawable's drawable (me.zhanghai.android.materialplaypausedrawable,
// not served): a plain drawable showing a play triangle or two pause bars, with no morphing.
package me.zhanghai.android.materialplaypausedrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialPlayPauseDrawable extends Drawable {

    public enum State {Play, Pause}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State state = State.Play;

    public MaterialPlayPauseDrawable() {
        paint.setColor(Color.DKGRAY);
    }

    public State getPlayPauseState() {
        return state;
    }

    /**
     * Redraws straight into the new shape, whereas the library's setPlayPauseState animates the
     * morph between the two.
     */
    public void setPlayPauseState(State state) {
        this.state = state;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height()) * 0.5f;
        float left = b.exactCenterX() - size / 2, top = b.exactCenterY() - size / 2;
        if (state == State.Play) {
            Path path = new Path();
            path.moveTo(left, top);
            path.lineTo(left + size, top + size / 2);
            path.lineTo(left, top + size);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            float bar = size / 3;
            canvas.drawRect(left, top, left + bar, top + size, paint);
            canvas.drawRect(left + 2 * bar, top, left + size, top + size, paint);
        }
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
