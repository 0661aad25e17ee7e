/*
 * Reads the stored ThemePref values to choose the activity style, the night-mode setting and the
 * colors used by themed widgets, and offers a few style and color lookups. A stored color of 0
 * means unset and falls back to a default that depends on the theme.
 */
package lib.theme

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import androidx.appcompat.app.AppCompatDelegate

object Theme {

    /**
     * True only for AppThemeDark and AppThemeBlack. It drives both initialize and the defaults for
     * the title and icon colors.
     */
    val isNightMode: Boolean
        get() =
            (ThemePref.theme == R.style.AppThemeDark
                    || ThemePref.theme == R.style.AppThemeBlack)

    /**
     * Forces night mode for the dark and black themes, and turns it off for any other theme.
     */
    fun initialize() {
        if (isNightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    fun setTheme(activity: Activity) {
        // A stored theme of 0 falls back to AppThemeDark, the same style that ThemePref uses as
        // its default.
        if (ThemePref.theme != 0)
            activity.setTheme(ThemePref.theme)
        else
            activity.setTheme(R.style.AppThemeDark)
    }

    fun getThemeColor(context: Context, id: Int): Int {
        val typedValue = TypedValue()
        // The TypedArray is recycled before returning. getColor(0, 0) gives 0 when the attribute
        // does not resolve to a color.
        context.obtainStyledAttributes(typedValue.data, intArrayOf(id)).also {
            val color = it.getColor(0, 0)
            it.recycle()
            return color
        }
    }

    fun getColorFromTheme(context: Context, theme: Int): Int {
        // Reads colorPrimary from the given style resource rather than from the context's current
        // theme.
        context.obtainStyledAttributes(theme, intArrayOf(R.attr.colorPrimary)).also {
            val color = it.getColor(0, 0)
            it.recycle()
            return color
        }
    }

    fun getTitleColor(context: Context): Int {
        // For example, with AppThemeBlack and a titleColor of 0, this returns white.
        return if (ThemePref.titleColor != 0)
            ThemePref.titleColor
        else if (isNightMode)
            context.resources.getColor(android.R.color.white)
        else context.resources.getColor(R.color.black)
    }

    fun getIconColor(context: Context): Int {
        return if (ThemePref.iconColor != 0)
            ThemePref.iconColor
        else if (isNightMode)
            context.resources.getColor(android.R.color.white)
        else context.resources.getColor(R.color.black)
    }

    fun getActionColor(context: Context): Int {
        return if (ThemePref.actionColor != 0)
            ThemePref.actionColor
        else context.resources.getColor(R.color.holo_green_dark)
    }

    fun getIdentifierFromTheme(context: Context, theme: String): Int {
        // Looks up a style by name in the app's package. getIdentifier returns 0 when no such
        // style exists.
        return context.resources.getIdentifier(theme, "style", context.packageName)
    }

    val THEME_COUNT = 78
    val ThemeBlack = "#222222"
    val ThemeRed = "#D50000"
    val ThemeBlue = "#ff0099cc"
    val ThemeYellow = "#ffffbb33"
    val ThemeGreen = "#ff669900"
    val ThemeOrange2 = "#E65100"
    val ThemeOrange = "#ffff8800"
    val ThemePurple = "#ffaa66cc"
    val ThemeGray = "#33999999"
    val ThemeNavy = "#000080"
    val ThemeRoku = "#662D91"

}
