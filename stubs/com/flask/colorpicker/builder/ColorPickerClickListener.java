// Stand-in for the colorpicker library's ColorPickerClickListener (com.flask.colorpicker, not served
// here): receives the colour picked when the positive button is pressed.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
