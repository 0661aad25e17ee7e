/*
 * Shows the now-playing dialog on a bare FragmentActivity, with a chapter set as Player.media. It
 * checks that the battery button is visible, clicks it, and checks that the prompt that opens
 * carries the battery optimisation title and is showing. tearDown clears the static Player.media
 * so the chapter does not carry into other tests.
 */
package lib.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.classes.Chapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import lib.player.Player;
import lib.player.R;

/** The now-playing dialog offers the battery-optimisation prompt while the app is not exempt. */
@RunWith(RobolectricTestRunner.class)
public class PlayingFragmentTest {

    @After
    public void tearDown() {
        Player.media = null;
    }

    @Test
    public void batteryButtonOpensTheOptimisationPrompt() {
        Chapter chapter = new Chapter();
        chapter.uri = "http://127.0.0.1:1/li_bat/1.mp3";
        chapter.name = "Chapter 1";
        Player.media = chapter;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayingFragment fragment = new PlayingFragment();
        fragment.show(activity.getSupportFragmentManager(), "playing");
        // Idling the main looper runs the pending fragment transaction, so requireView has a view
        // to return.
        shadowOf(Looper.getMainLooper()).idle();

        View battery = fragment.requireView().findViewById(R.id.button_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        battery.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is cast to MaterialDialog, so a prompt of any other dialog type fails
        // here with a ClassCastException.
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.settings_battery_optimization), prompt.getTitleView().getText().toString());
        assertTrue(prompt.isShowing());
    }
}
