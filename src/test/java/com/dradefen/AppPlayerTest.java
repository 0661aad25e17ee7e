package com.dradefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.Settings;
import com.dradefen.classes.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import lib.player.Player;

/** App's player set-up: skip-beginning seek, chapter index and position kept, last book restored. */
@RunWith(RobolectricTestRunner.class)
public class AppPlayerTest {

    @After
    public void tearDown() throws Exception {
        Player.Stop().waitForCompletion();
        Player.playlist = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pauseSavesThePlaceAndTheNextStartRestoresTheBook() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        AudioBook book = new AudioBook();
        book._id = "li_app";
        for (int i = 1; i <= 2; i++) {
            Chapter c = new Chapter();
            c.uri = "http://127.0.0.1:1/li_app/" + i + ".mp3";
            c.name = "Chapter " + i;
            c.time = 120;
            c.bookId = book._id;
            book.chapters.add(c);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.uri), new ShadowMediaPlayer.MediaInfo(120000, 0));
        }
        User.getInstance().save();
        book.saveFull();
        User.getInstance().books.add(book);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.pref_skip_beginning_seconds), 30).commit();
        Player.Settings.PlayBackSpeed = 1.5f;

        App.SetCurrentAudioBook(book._id).waitForCompletion();
        Player.Play(book.chapters.get(1));
        waitFor(() -> Player.getCurrentPosition() >= 30000); // the opening skipped
        waitFor(() -> AudioBook.get(book._id).chapterIx == 1);
        Player.pause();
        assertEquals(30, Chapter.find(Chapter.class, "URI = ?", book.chapters.get(1).uri).get(0).position);

        // the next start: the stored book is the playlist again, at its chapter and place
        Player.Stop().waitForCompletion();
        Player.playlist = null;
        app.onCreate();
        waitFor(() -> Player.playlist != null);
        assertEquals(book._id, Player.playlist.id());
        assertEquals(1, Player.playlist.ix());
        assertEquals(30000, Player.playlist.medias().get(1).position());
        assertEquals(book._id, Settings.GetCurrentAudioBookId());
    }
}
