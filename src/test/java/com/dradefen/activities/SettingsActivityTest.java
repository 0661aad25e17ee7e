/*
 * Drives the settings screen the way a user would: it types a skip-beginning value into the
 * preference's dialog, confirms it, and checks the int that Settings.skipBeginningSeconds reports.
 * A second activity instance then shows the typed text was persisted, and an empty entry is
 * checked to read back as 0.
 */
package com.dradefen.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;

import com.dradefen.R;
import com.dradefen.classes.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The skip-beginning preference is stored as the int of seconds that Settings reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Clicks list position 1 to open the skip preference's dialog, types the text and presses OK.
     * It then idles the main looper so anything the click posted runs before the caller reads
     * Settings. Position 1 must stay the skip preference's row for this to work.
     */
    static void enter(SettingsActivity settings, String seconds) {
        settings.getListView().performItemClick(null, 1, 0);
        EditTextPreference skip = (EditTextPreference) settings.findPreference(settings.getString(R.string.pref_skip_beginning_seconds));
        skip.getEditText().setText(seconds);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void skipBeginningSecondsAreStoredAsInt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        enter(settings, "30");
        assertEquals(30, Settings.skipBeginningSeconds());

        // A fresh activity reloads the preference, so the "30" below proves the value was stored
        // and not only held by the first screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditTextPreference skip = (EditTextPreference) settings.findPreference(settings.getString(R.string.pref_skip_beginning_seconds));
        assertEquals("30", skip.getText());
        // An empty entry is expected to read back as 0 seconds.
        enter(settings, "");
        assertEquals(0, Settings.skipBeginningSeconds());
    }
}
