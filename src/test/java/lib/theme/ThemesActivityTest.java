/*
 * Follows a theme choice end to end. The main screen's drawer item starts ThemesActivity for
 * result, and the test builds that activity from the captured intent. It clicks the swatch at
 * position 5 and checks the stored theme and the reply. The reply is then fed back to the main
 * screen, which must be recreated with the new primary colour. clearTheme resets the shared
 * ThemePref afterwards.
 */
package lib.theme;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's Themes item opens the grid; the swatch picked becomes the theme the app takes. */
@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {

    @After
    public void clearTheme() {
        ThemePref.INSTANCE.clear();
    }

    @Test
    public void pickedSwatchBecomesTheAppTheme() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the work posted during setup before the drawer is used.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity before = main.get();
        ((NavigationView) before.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_themes, 0);
        ShadowActivity.IntentForResult started = shadowOf(before).getNextStartedActivityForResult();
        assertEquals(ThemesActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric does not launch started activities itself, so the grid is built here from
        // the captured intent.
        ThemesActivity grid = Robolectric.buildActivity(ThemesActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = grid.findViewById(R.id.recycler_view);
        // The grid shows one item for each theme.
        assertEquals(Theme.INSTANCE.getTHEME_COUNT(), list.getAdapter().getItemCount());
        int red = Theme.INSTANCE.getColorFromTheme(grid, R.style.Theme_5);
        // Position 5 is Theme_5's swatch, and its background is that style's colour.
        View swatch = list.findViewHolderForAdapterPosition(5).itemView;
        assertEquals(red, ((ColorDrawable) swatch.getBackground()).getColor());
        // The click stores Theme_5, then finishes with RESULT_OK and themeIndex 5; the -1 default
        // would expose a missing extra.
        swatch.performClick();

        assertEquals(R.style.Theme_5, ThemePref.INSTANCE.getTheme());
        assertTrue(grid.isFinishing());
        assertEquals(RESULT_OK, shadowOf(grid).getResultCode());
        assertEquals(5, shadowOf(grid).getResultIntent().getIntExtra("themeIndex", -1));

        // Passes the grid's reply to the main screen by hand; idling then lets the recreation it
        // triggers run.
        shadowOf(before).receiveResult(started.intent, RESULT_OK, shadowOf(grid).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The controller follows the recreation, so a different instance proves the main screen
        // was rebuilt, now with Theme_5's primary colour.
        assertNotSame(before, main.get());
        assertEquals(red, Theme.INSTANCE.getThemeColor(main.get(), R.attr.colorPrimary));
    }
}
