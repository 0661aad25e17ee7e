/*
 * Lets the user choose a theme and three colors, previewing each change on this screen's own views
 * before anything is stored. The switch states and the color buttons' backgrounds hold the pending
 * choice: the handlers change them, and save reads them back into ThemePref only after the user
 * confirms. Each color button waits for pickColor's Deferred on the main dispatcher. Apply and
 * reset both end in restart, which returns RESULT_OK with ACTION_CHANGING, while cancel simply
 * finishes.
 */
package lib.theme

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import lib.utils.CoUtil.fire
import lib.utils.gone
import lib.utils.visible

class ThemeSettingsActivity : AppCompatActivity() {

    companion object {
        val REQUEST_CODE = 13849
        /**
         * Action that restart puts on the result intent after settings were stored or cleared.
         */
        val ACTION_CHANGING = "ACTION_CHANGING"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the stored theme is in place when the layout is inflated.
        Theme.setTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_settings)
        load()
    }

    fun load() {

        val switch = findViewById<SwitchCompat>(R.id.switch_dark_mode)
        // Checked only when the stored theme is exactly AppThemeDark, so it starts unchecked when
        // the black theme is stored.
        switch.isChecked = ThemePref.theme == R.style.AppThemeDark
        // Toggling changes only the title and icon buttons, to white for dark or black for light;
        // labels and icons keep their current colors until a color is picked.
        switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<ImageButton>(R.id.button_title_color)
                        .setBackgroundColor(resources.getColor(R.color.white))
                findViewById<ImageButton>(R.id.button_icon_color)
                        .setBackgroundColor(resources.getColor(R.color.white))
            }
            else {
                findViewById<ImageButton>(R.id.button_title_color)
                        .setBackgroundColor(resources.getColor(R.color.black))
                findViewById<ImageButton>(R.id.button_icon_color)
                        .setBackgroundColor(resources.getColor(R.color.black))
            }
        }

        val switchBlack = findViewById<SwitchCompat>(R.id.switch_pure_black)
        switchBlack.isChecked = ThemePref.theme == R.style.AppThemeBlack
        // Pure black hides the dark-mode row because save gives the black switch precedence over
        // the dark switch; the title and icon buttons reset to white or black as with the dark
        // switch.
        switchBlack.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<LinearLayout>(R.id.layout_dark_mode).gone()
                findViewById<ImageButton>(R.id.button_title_color)
                        .setBackgroundColor(resources.getColor(R.color.white))
                findViewById<ImageButton>(R.id.button_icon_color)
                        .setBackgroundColor(resources.getColor(R.color.white))
            }
            else {
                findViewById<LinearLayout>(R.id.layout_dark_mode).visible()
                findViewById<ImageButton>(R.id.button_title_color)
                        .setBackgroundColor(resources.getColor(R.color.black))
                findViewById<ImageButton>(R.id.button_icon_color)
                        .setBackgroundColor(resources.getColor(R.color.black))
            }
        }

        val buttonTitle = findViewById<ImageButton>(R.id.button_title_color)
        buttonTitle.setBackgroundColor(Theme.getTitleColor(this))
        buttonTitle.setOnClickListener {
            // The picked color becomes the button background, which save later reads, and also
            // previews on the labels.
            pickColor().fire(Dispatchers.Main) { applyTitleColors(buttonTitle, it) }
        }

        val buttonIcon = findViewById<ImageButton>(R.id.button_icon_color)
        buttonIcon.setBackgroundColor(Theme.getIconColor(this))
        buttonIcon.setOnClickListener {
            pickColor().fire(Dispatchers.Main) { applyIconColor(buttonIcon, it) }
        }

        val buttonAction = findViewById<ImageButton>(R.id.button_action_color)
        buttonAction.setBackgroundColor(Theme.getActionColor(this))
        buttonAction.setOnClickListener {
            // The action color is previewed only on its own button.
            pickColor().fire(Dispatchers.Main) { buttonAction.setBackgroundColor(it) }
        }

        findViewById<Button>(R.id.button_cancel).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.button_apply).setOnClickListener {
            save()
        }

        findViewById<Button>(R.id.button_reset).setOnClickListener {
            // Reset clears the stored values and returns the same result as apply, without first
            // asking Theme to reinitialize.
            MaterialDialog.Builder(this)
                    .content("Reset to defaults?")
                    .negativeText("cancel").positiveText("Yes")
                    .onPositive { _, _ ->
                        ThemePref.clear()
                        restart()
                    }.show()
        }

    }

    /**
     * The button background is the pending title color; the five labels preview it.
     */
    fun applyTitleColors(button: ImageButton, color: Int) {
        button.setBackgroundColor(color)
        findViewById<ThemeTextView>(R.id.text_title_color).setTextColor(color)
        findViewById<ThemeTextView>(R.id.text_action_color).setTextColor(color)
        findViewById<ThemeTextView>(R.id.text_black_mode).setTextColor(color)
        findViewById<ThemeTextView>(R.id.text_dark_mode).setTextColor(color)
        findViewById<ThemeTextView>(R.id.text_icon_color).setTextColor(color)
    }

    /**
     * The button background is the pending icon color; five images are tinted with it through a
     * color filter.
     */
    fun applyIconColor(button: ImageButton, color: Int) {
        button.setBackgroundColor(color)
        findViewById<ImageView>(R.id.image_action_color).setColorFilter(color)
        findViewById<ImageView>(R.id.image_black_mode).setColorFilter(color)
        findViewById<ImageView>(R.id.image_dark_mode).setColorFilter(color)
        findViewById<ImageView>(R.id.image_icon_color).setColorFilter(color)
        findViewById<ImageView>(R.id.image_text_color).setColorFilter(color)
    }

    /**
     * Theme precedence: black wins over dark, and neither gives Theme_0; for example, both
     * switches on stores AppThemeBlack.
     */
    fun save() {
        MaterialDialog.Builder(this)
                .content("Apply and restart app?").negativeText("cancel").positiveText("Yes")
                .onPositive { _, _ ->
                    if (findViewById<SwitchCompat>(R.id.switch_pure_black).isChecked)
                        ThemePref.theme = R.style.AppThemeBlack
                    else if (findViewById<SwitchCompat>(R.id.switch_dark_mode).isChecked)
                        ThemePref.theme = R.style.AppThemeDark
                    else
                        ThemePref.theme = R.style.Theme_0

                    // All three backgrounds are set with setBackgroundColor in load, which leaves
                    // a ColorDrawable, so the cast holds.
                    findViewById<ImageButton>(R.id.button_title_color)
                            .apply { ThemePref.titleColor = (background as ColorDrawable).color }

                    findViewById<ImageButton>(R.id.button_icon_color)
                            .apply { ThemePref.iconColor = (background as ColorDrawable).color }

                    findViewById<ImageButton>(R.id.button_action_color)
                            .apply { ThemePref.actionColor = (background as ColorDrawable).color }

                    // Runs after the theme and all three colors are written to ThemePref.
                    Theme.initialize()

                    restart()
                }
                .show()
    }

    fun restart() {
        // The result carries only the action, with no extras.
        val result = Intent()
        result.action = ACTION_CHANGING
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Returns immediately. The Deferred completes only through the positive button, with the
     * chosen color. After cancel or dismiss it never completes, so code awaiting it never
     * continues.
     */
    fun pickColor(): Deferred<Int> {
        val deferred = CompletableDeferred<Int>()
        ColorPickerDialogBuilder.with(this)
                .setTitle("Choose color")
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .setPositiveButton("ok") { _, color, _ -> deferred.complete(color) }
                .setNegativeButton("cancel") { _, _ -> }
                .build()
                .show()
        return deferred
    }

}
