/*
 * Applies the stored theme before super.onCreate, so the style is in effect before the activity is
 * created.
 */
package lib.theme

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class ThemeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.setTheme(this)
        super.onCreate(savedInstanceState)
    }
}
