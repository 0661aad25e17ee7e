/*
 * Persisted theme settings. The theme defaults to AppThemeDark, and the colors default to 0, which
 * Theme treats as unset.
 */
package lib.theme

import com.chibatching.kotpref.KotprefModel

object ThemePref : KotprefModel() {
    var theme: Int by intPref(R.style.AppThemeDark)
    var font: Int by intPref(0)
    var titleColor: Int by intPref(0)
    var iconColor: Int by intPref(0)
    var actionColor: Int by intPref(0)
}
