/*
 * Image button tinted at construction with Theme's icon color, which defaults to white or black
 * depending on night mode.
 */
package lib.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

open class ThemeImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageButton(context, attrs) {

    init {
        setColorFilter(Theme.getIconColor(context))
    }
}
