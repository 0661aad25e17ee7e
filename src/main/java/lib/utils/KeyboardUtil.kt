/*
 * Hides the soft keyboard through the input method service, using the window token of the
 * activity's focused view and doing nothing for a null activity.
 */
package lib.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {

    /**
     * Hides the soft keyboard from whatever view holds the focus.
     */
    fun hideAlways(activity: Activity?) {
        if (activity == null) return
        // With nothing focused, a new View gives the token, so the hide call is still made.
        val view = activity.currentFocus ?: View(activity)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
