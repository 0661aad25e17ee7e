/*
 * Drives the static Player with a three-chapter test book whose chapter URIs are registered with
 * ShadowMediaPlayer as 120-second media, so nothing is fetched. The tests cover the play event on
 * MainActivity and its speed dialog, a scheduled playback error and the retry, playing to the
 * book's end, and PlayVideo during playback. Wi-Fi lock counts are read from ShadowWifiManager.
 * setUp makes a fresh book for each test. tearDown stops the player and clears its playlist,
 * because Player's state is static and would otherwise carry into the next test. AppPlayerTest
 * also uses newBook and waitFor.
 */
package com.dradefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dradefen.R;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.Settings;
import com.dradefen.classes.User;
import com.dradefen.events.AudioBookPlayEvent;
import com.dradefen.fragments.AudioBookPlayFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

import android.view.View;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.downloader.Download;
import lib.imedia.IMedia;
import lib.player.TextPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import android.speech.tts.TextToSpeech;
import java.util.function.BooleanSupplier;

import lib.player.Player;
import lib.player.speedplayer.CustomMediaPlayer;

/** Plays a book as the app does: the play event on MainActivity, the player, the chapter list. */
@RunWith(RobolectricTestRunner.class)
public class PlayBookTest {
    AudioBook book;

    @Before
    public void setUp() {
        book = newBook();
    }

    /** A three-chapter book in the user's library, its chapters known to the shadowed MediaPlayer. */
    public static AudioBook newBook() {
        AudioBook book = new AudioBook();
        book._id = "li_test";
        book.title = "Test Book";
        for (int i = 1; i <= 3; i++) {
            Chapter c = new Chapter();
            // The URI only has to match the media info registered below; ShadowMediaPlayer answers
            // it without a network request.
            c.uri = "http://127.0.0.1:1/li_test/" + i + ".mp3";
            c.name = "Chapter " + i;
            c.time = 120;
            c.num = i;
            c.bookId = book._id;
            book.chapters.add(c);
            // 120000 ms of duration matches time = 120 seconds; the 0 is the preparation delay, so
            // prepare finishes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.uri), new ShadowMediaPlayer.MediaInfo(120000, 0));
        }
        // Putting the book in the singleton user's list makes it part of the user's library.
        User.getInstance().books.add(book);
        return book;
    }

    @After
    public void tearDown() throws Exception {
        Player.Stop().waitForCompletion();
        Player.playlist = null;
    }

    /**
     * Polls up to 500 times, each step 10 ms of looper time plus 10 ms of real sleep, so about 5 s
     * in all. Unlike BookServerTests.waitFor, it runs one last idle before asserting, so work the
     * condition's change posted has run.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playEventPlaysTheBookAndShowsItsChapters() throws Exception {
        Settings.SetPlaybackSpeed(1.5f); // the kept speed, as App reads it at start
        // Player keeps its own speed field, so the stored value is copied into it here.
        Player.Settings.PlayBackSpeed = Settings.GetPlaybackSpeed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // MainActivity starts the book from this event; the test makes no direct Player call.
        EventBus.getDefault().post(new AudioBookPlayEvent(book));
        waitFor(() -> Player.IsPlaying(book.chapters.get(0).uri));

        assertEquals("li_test", Settings.GetCurrentAudioBookId());
        assertTrue(Player.mediaPlayer instanceof CustomMediaPlayer);
        ListView list = activity.findViewById(R.id.listView);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof AudioBookPlayFragment);
        assertEquals(4, list.getAdapter().getCount()); // header and three chapters
        // Row 1 is the first chapter, the one that is playing.
        TextView chrono = list.getAdapter().getView(1, null, list).findViewById(R.id.text_chrono);
        assertEquals("(playing)", chrono.getText().toString());

        // the speed button of the book's header opens SpeedControl; a drag to 2.0x is kept and applied
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_speed).performClick();
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        // The progress is the speed times ten: 1.5 shows as 15, and 20 below means 2.0.
        assertEquals(15, seekBar.getProgress());
        seekBar.setProgress(20);
        // setProgress does not end a drag, so the stop-tracking callback is called by hand; the
        // speed is stored and applied in that callback.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(2.0f, Settings.GetPlaybackSpeed(), 0);
        assertEquals(2.0f, Player.Settings.PlayBackSpeed, 0);
        // Changing the speed does not stop playback.
        assertTrue(Player.IsPlaying());
    }

    /** A chapter whose stream fails once: the error is told with the chapter, the Wi-Fi lock let go, and the app plays it again. */
    @Test
    public void aPlaybackErrorIsReportedWithItsChapterAndItPlaysAgain() throws Exception {
        Chapter chapter = book.chapters.get(0);
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // The error fires 1000 ms into playback, after play has begun and the lock has been taken.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Registering the URI again replaces the plain media info that newBook set up for this
        // chapter.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chapter.uri), failing);
        List<IMedia> errored = new ArrayList<>();
        Player.OnErroredEvents.subscribe(error -> errored.add(error.media));
        ShadowWifiManager wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        Player.Settings.PlayBackSpeed = 1.5f;
        // The playlist is set before Play so the chapter plays as part of the book.
        Player.SetCurrentPlaylist(book).waitForCompletion();

        // waitForCompletion returns false on timeout, so the assertion fails if Play takes longer
        // than 5 s.
        assertTrue(Player.Play(chapter).waitForCompletion(5, TimeUnit.SECONDS));
        waitFor(() -> Player.IsPlaying(chapter.uri));
        // One Wi-Fi lock is held while a streamed chapter plays.
        assertEquals(1, wifi.getActiveLockCount());
        waitFor(() -> !errored.isEmpty()); // the error is told just after the state is set
        assertEquals(Collections.singletonList(chapter), errored);
        assertEquals(0, wifi.getActiveLockCount());

        // Clean media info lets the next attempt succeed. The wait below relies on the app
        // retrying by itself, since the test makes no new Play call.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chapter.uri), new ShadowMediaPlayer.MediaInfo(120000, 0));
        waitFor(() -> Player.IsPlaying(chapter.uri)); // tried again, through the phone
    }

    /** The book's last chapter plays to its end: nothing is left to play and the Wi-Fi lock is let go. */
    @Test
    public void theEndOfTheBookLetsGoOfTheWifiLock() throws Exception {
        ShadowWifiManager wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class));
        Player.Settings.PlayBackSpeed = 1.5f;
        Player.SetCurrentPlaylist(book).waitForCompletion();
        Player.Play(book.chapters.get(2));
        waitFor(() -> Player.IsPlaying(book.chapters.get(2).uri));
        assertEquals(1, wifi.getActiveLockCount());

        // Seeking to 110000 ms leaves 10 s of the 120000 ms chapter.
        Player.Seek(110000);
        waitFor(() -> Player.getCurrentPosition() >= 110000);
        // 11 s of looper time runs past the remaining 10 s, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A position of 120000 shows that the end of the last chapter was recorded.
        waitFor(() -> book.chapters.get(2).position() == 120000);
        // With no later chapter left to play, the lock is released.
        assertEquals(0, wifi.getActiveLockCount());
    }

    /** PlayVideo while a chapter plays: the item gets a fresh player instead of the playing one. */
    @Test
    public void playVideoWhileAChapterPlaysTakesAFreshPlayer() throws Exception {
        // as on a device, a call in a wrong state throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Player.Settings.PlayBackSpeed = 1.5f;
        Player.SetCurrentPlaylist(book).waitForCompletion();
        Player.Play(book.chapters.get(0));
        waitFor(() -> Player.IsPlaying(book.chapters.get(0).uri));

        Player.PlayVideo(book.chapters.get(1));
        // This is checked right after the call, before any wait: under EMULATE, a call on a player
        // in the wrong state throws. The test expects PlayVideo to avoid that and not leave the
        // state Errored.
        assertNotEquals(Player.STATES.Errored, Player.state);
        waitFor(() -> Player.mediaPlayer != null && Player.mediaPlayer.isPlaying());
        // The second chapter is now the current media, played by the new player.
        assertEquals(book.chapters.get(1), Player.media);
    }
}
