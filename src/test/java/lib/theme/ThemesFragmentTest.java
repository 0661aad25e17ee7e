/*
 * Shows ThemesFragment as a dialog whose callback writes the picked name into a one-slot array.
 * Clicking the swatch at position 3 must pass "Theme_3", and getIdentifierFromTheme must map that
 * name back to R.style.Theme_3.
 */
package lib.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid as a dialog hands the picked swatch's style name to its caller. */
@RunWith(RobolectricTestRunner.class)
public class ThemesFragmentTest {

    @Test
    public void pickedSwatchNamesItsStyle() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An array, because the lambda can only capture effectively final locals but must still
        // hand a value out.
        String[] picked = new String[1];
        // The callback is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        ThemesFragment fragment = new ThemesFragment(name -> { picked[0] = name; return kotlin.Unit.INSTANCE; });
        fragment.show(host.getSupportFragmentManager(), "themes");
        // Idling completes the show transaction before getDialog and getView are used.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragment.getDialog().isShowing());
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("Theme_3", picked[0]);
        assertEquals(R.style.Theme_3, Theme.INSTANCE.getIdentifierFromTheme(host, picked[0]));
    }
}
