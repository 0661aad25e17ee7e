// Stand-in for materialplaypausedrawable's button (me.zhanghai.android.materialplaypausedrawable,
// not served): an ImageButton showing a MaterialPlayPauseDrawable in the given state.
package me.zhanghai.android.materialplaypausedrawable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MaterialPlayPauseButton extends ImageButton {
    private final MaterialPlayPauseDrawable drawable = new MaterialPlayPauseDrawable();

    public MaterialPlayPauseButton(Context context) {
        this(context, null);
    }

    public MaterialPlayPauseButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public MaterialPlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageDrawable(drawable);
    }

    public MaterialPlayPauseDrawable.State getState() {
        return drawable.getPlayPauseState();
    }

    /**
     * Switches at once; the library's button animates the change between play and pause.
     */
    public void setState(MaterialPlayPauseDrawable.State state) {
        drawable.setPlayPauseState(state);
    }
}
