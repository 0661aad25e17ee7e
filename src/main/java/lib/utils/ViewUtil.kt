/*
 * View extensions that set visibility and that tint image or text color from a color resource id
 * resolved through resources.getColor.
 */
package lib.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun ImageView.setColor(color: Int) {
    setColorFilter(resources.getColor(color))
}

fun TextView.setColor(color: Int) {
    setTextColor(resources.getColor(color))
}
