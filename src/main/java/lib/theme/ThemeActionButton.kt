/*
 * Image button tinted at construction with Theme's action color. Later preference changes do not
 * retint it.
 */
package lib.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

open class ThemeActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageButton(context, attrs) {
    init {
        setColorFilter(Theme.getActionColor(context))
    }
}
