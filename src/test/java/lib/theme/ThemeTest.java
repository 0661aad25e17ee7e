package lib.theme;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;

import com.dradefen.activities.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stored preference gives each screen its theme; dark and pure black force night mode. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @After
    public void clearTheme() {
        ThemePref.INSTANCE.clear();
        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_UNSPECIFIED);
    }

    int primaryOfScreenFor(int storedTheme) {
        ThemePref.INSTANCE.setTheme(storedTheme);
        Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        return Theme.INSTANCE.getThemeColor(screen, R.attr.colorPrimary);
    }

    @Test
    public void storedPreferenceGivesTheTheme() {
        Activity any = Robolectric.buildActivity(AboutActivity.class).get();
        // 0 (unset) falls back to the dark style; pure black is its own.
        assertEquals(Theme.INSTANCE.getColorFromTheme(any, R.style.AppThemeDark), primaryOfScreenFor(0));
        assertEquals(Theme.INSTANCE.getColorFromTheme(any, R.style.AppThemeBlack), primaryOfScreenFor(R.style.AppThemeBlack));
    }

    @Test
    public void darkAndBlackForceNightMode() {
        // App.onCreate ran Theme.initialize with the default (dark) theme.
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO);
        ThemePref.INSTANCE.setTheme(R.style.Theme_3);
        Theme.INSTANCE.initialize();
        assertEquals(MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        ThemePref.INSTANCE.setTheme(R.style.AppThemeBlack);
        Theme.INSTANCE.initialize();
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // back from black to a light theme in the same process
        ThemePref.INSTANCE.setTheme(R.style.Theme_3);
        Theme.INSTANCE.initialize();
        assertEquals(MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
