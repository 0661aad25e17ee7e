/*
 * Text view that takes Theme's title color once constructed, replacing any text color set through
 * layout attributes.
 */
package lib.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class ThemeTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : TextView(context, attrs) {

    init {
        super.setTextColor(Theme.getTitleColor(context))
    }

}
