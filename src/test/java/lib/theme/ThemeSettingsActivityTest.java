/*
 * Opens ThemeSettingsActivity, changes its switches and colour pickers, then confirms through a
 * Material dialog and reads the result from ThemePref. ThemePref.INSTANCE is one shared object, so
 * each test's choices persist until clearTheme runs after it. resetClearsThePreference depends on
 * this: it stores values before building the activity and expects the screen to start from them.
 * confirm checks the reply every confirmation must give: finishing, RESULT_OK and the
 * ACTION_CHANGING action.
 */
package lib.theme;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.flask.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Theme settings: switches and colour picks apply to ThemePref and answer RESULT_OK/ACTION_CHANGING; reset clears. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {

    /**
     * Without this, the first test's Black theme and red title would be the starting state of the
     * other test.
     */
    @After
    public void clearTheme() {
        ThemePref.INSTANCE.clear();
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    static int background(ThemeSettingsActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * A depth-first search in which the view itself is tested before its children. It returns the
     * first match found, or null when the tree has none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Accepts the confirmation dialog's positive button, then checks the activity's reply.
     * ACTION_CHANGING is read through its Kotlin companion getter.
     */
    static void confirm(ThemeSettingsActivity activity, int button) {
        activity.findViewById(button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ThemeSettingsActivity.Companion.getACTION_CHANGING(), shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void appliesSwitchesAndPickedColours() {
        ThemeSettingsActivity activity = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        // With the preference cleared, dark mode starts checked and the icon colour starts white.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_dark_mode)).isChecked());
        ((SwitchCompat) activity.findViewById(R.id.switch_pure_black)).setChecked(true);
        // Checking pure black hides the dark-mode options.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_dark_mode).getVisibility());
        assertEquals(Color.WHITE, background(activity, R.id.button_icon_color));

        activity.findViewById(R.id.button_title_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker's view is found by type in the dialog window, not by id.
        ViewGroup wheel = (ViewGroup) find(picker.getWindow().getDecorView(), ColorPickerView.class);
        ((ViewGroup) wheel.getChildAt(1)).getChildAt(0).performClick(); // first swatch: pure red
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's callback update the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, background(activity, R.id.button_title_color));
        // The picked colour reaches both the button background and the ThemeTextView sample.
        assertEquals(Color.RED, ((ThemeTextView) activity.findViewById(R.id.text_title_color)).getCurrentTextColor());

        confirm(activity, R.id.button_apply);
        // Pure black wins over the dark switch, still on.
        assertEquals(R.style.AppThemeBlack, ThemePref.INSTANCE.getTheme());
        assertEquals(Color.RED, ThemePref.INSTANCE.getTitleColor());
        assertEquals(Color.WHITE, ThemePref.INSTANCE.getIconColor());
        // The action colour was never touched, so it keeps its holo_green_dark default.
        assertEquals(activity.getResources().getColor(R.color.holo_green_dark), ThemePref.INSTANCE.getActionColor());
    }

    @Test
    public void resetClearsThePreference() {
        // Set before the activity is built, so it reads Theme_3 with a red title: the dark switch
        // starts off and the title button starts red.
        ThemePref.INSTANCE.setTheme(R.style.Theme_3);
        ThemePref.INSTANCE.setTitleColor(Color.RED);
        ThemeSettingsActivity activity = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_dark_mode)).isChecked());
        assertEquals(Color.RED, background(activity, R.id.button_title_color));

        confirm(activity, R.id.button_reset);
        // Reset stores AppThemeDark, and the title colour reads back as 0.
        assertEquals(R.style.AppThemeDark, ThemePref.INSTANCE.getTheme());
        assertEquals(0, ThemePref.INSTANCE.getTitleColor());
    }
}
