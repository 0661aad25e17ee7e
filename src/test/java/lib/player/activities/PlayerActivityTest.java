/*
 * Drives the full-screen player activity against the static Player. setUp makes a book the
 * playlist, starts its first chapter and waits for playback before it builds the activity, so the
 * activity opens on a chapter that is already playing. One test clicks each transport button and
 * checks the Player's state or position after it, then seeks near the chapter's end so completion
 * moves on to the next chapter. The other test sets the sleep timer from the menu and sends minute
 * ticks until playback stops. tearDown stops the Player and clears its playlist, because both are
 * static and would otherwise carry into the next test.
 */
package lib.player.activities;

import static com.dradefen.activities.PlayBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dradefen.activities.PlayBookTest;
import com.dradefen.classes.AudioBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import lib.player.Player;
import lib.player.R;
import lib.player.SleepTimer;

/** The full-screen player's controls, playing on at a chapter's end, and its sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    AudioBook book;
    PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        book = PlayBookTest.newBook();
        Player.Settings.PlayBackSpeed = 1.5f; // CustomMediaPlayer, on Robolectric's MediaPlayer
        Player.SetCurrentPlaylist(book).waitForCompletion();
        Player.Play(book.chapters.get(0));
        waitFor(() -> Player.IsPlaying(uri(0)));
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Player.Stop().waitForCompletion();
        // playlist is a static field, so clearing it keeps this book from being current in the
        // next test.
        Player.playlist = null;
    }

    String uri(int i) { return book.chapters.get(i).uri; }

    void click(int id) { activity.findViewById(id).performClick(); }

    @Test
    public void controlsDriveThePlayerAndItPlaysOnAtTheEnd() throws Exception {
        click(R.id.button_pause);
        waitFor(() -> Player.state == Player.STATES.Paused);
        click(R.id.button_play);
        waitFor(() -> Player.IsPlaying(uri(0)));
        click(R.id.button_forward); // by SkipSeconds
        // Positions are in milliseconds. The wait checks for at least 15000 rather than an exact
        // value, since playback keeps moving between the click and the check.
        waitFor(() -> Player.getCurrentPosition() >= 15000);
        click(R.id.button_rew);
        waitFor(() -> Player.getCurrentPosition() < 15000);
        click(R.id.button_next);
        waitFor(() -> Player.IsPlaying(uri(1)));
        click(R.id.button_prev); // within 10 s of its start: the previous chapter
        waitFor(() -> Player.IsPlaying(uri(0)));

        // near the end the chapter completes and, Continuous, the next one plays
        Player.Seek(110000);
        waitFor(() -> Player.getCurrentPosition() >= 110000);
        // This idles the main looper for 11 s of virtual time, which covers the last stretch from
        // 110000 ms to the chapter's end so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> Player.IsPlaying(uri(1)));
        // The finished chapter keeps its end as its saved position, 120000 ms, and the book's
        // chapter index moves from 0 to 1.
        assertEquals(120000, book.chapters.get(0).position());
        assertEquals(1, book.chapterIx);
    }

    @Test
    public void sleepTimerStopsThePlayerWhenItRunsOut() throws Exception {
        // the menu's timer (button_sleep's MaterialDialog list cannot inflate its support-library
        // radio buttons under Robolectric)
        shadowOf(activity).clickMenuItem(R.id.action_sleep);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 10 minutes
        assertEquals(10, SleepTimer.Minutes);

        // The test relies on each tick counting down one minute: ten ticks take SleepTimer.Minutes
        // from 10 to 0, and the timer stops the Player.
        for (int i = 0; i < 10; i++)
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> Player.state == Player.STATES.Stopped);
        assertEquals(0, SleepTimer.Minutes);
    }
}
