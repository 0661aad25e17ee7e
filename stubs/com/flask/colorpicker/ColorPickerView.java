// Stand-in for the colorpicker library's ColorPickerView (com.flask.colorpicker, not served here):
// rows of colour swatches (hues across, shades down, plus a grey row) under a strip that shows the
// colour picked. The wheel type is kept for the builder's call only; the swatches are always a grid.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private static final float[] SHADES = {1f, 0.75f, 0.5f};

    private final View preview;
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context, int density) {
        super(context);
        setOrientation(VERTICAL);
        int unit = (int) (32 * context.getResources().getDisplayMetrics().density);
        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, unit));
        int columns = Math.max(2, density);
        for (int row = 0; row <= SHADES.length; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < columns; col++) {
                final int color = row < SHADES.length
                        ? Color.HSVToColor(new float[]{360f * col / columns, 1f, SHADES[row]})
                        : Color.rgb(255 * col / (columns - 1), 255 * col / (columns - 1), 255 * col / (columns - 1));
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedColor(color);
                    }
                });
                line.addView(swatch, new LayoutParams(0, unit, 1f));
            }
            addView(line);
        }
        setSelectedColor(selectedColor);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        preview.setBackgroundColor(color);
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
