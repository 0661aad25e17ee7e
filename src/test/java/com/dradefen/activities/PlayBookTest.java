package com.dradefen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.view.View;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.downloader.Download;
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
            c.uri = "http://127.0.0.1:1/li_test/" + i + ".mp3";
            c.name = "Chapter " + i;
            c.time = 120;
            c.num = i;
            c.bookId = book._id;
            book.chapters.add(c);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.uri), new ShadowMediaPlayer.MediaInfo(120000, 0));
        }
        User.getInstance().books.add(book);
        return book;
    }

    @After
    public void tearDown() throws Exception {
        Player.Stop().waitForCompletion();
        Player.playlist = null;
    }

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
        Player.Settings.PlayBackSpeed = Settings.GetPlaybackSpeed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        EventBus.getDefault().post(new AudioBookPlayEvent(book));
        waitFor(() -> Player.IsPlaying(book.chapters.get(0).uri));

        assertEquals("li_test", Settings.GetCurrentAudioBookId());
        assertTrue(Player.mediaPlayer instanceof CustomMediaPlayer);
        ListView list = activity.findViewById(R.id.listView);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof AudioBookPlayFragment);
        assertEquals(4, list.getAdapter().getCount()); // header and three chapters
        TextView chrono = list.getAdapter().getView(1, null, list).findViewById(R.id.text_chrono);
        assertEquals("(playing)", chrono.getText().toString());

        // the speed button of the book's header opens SpeedControl; a drag to 2.0x is kept and applied
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_speed).performClick();
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        assertEquals(15, seekBar.getProgress());
        seekBar.setProgress(20);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(2.0f, Settings.GetPlaybackSpeed(), 0);
        assertEquals(2.0f, Player.Settings.PlayBackSpeed, 0);
        assertTrue(Player.IsPlaying());
    }
}
