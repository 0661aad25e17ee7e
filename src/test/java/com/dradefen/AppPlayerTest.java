/*
 * Plays chapter 2 of a test book with a 30-second skip-beginning preference, pauses, and checks
 * the position stored on the chapter row. It then clears the player and reruns App.onCreate,
 * expecting the playlist to be rebuilt from the stored book, chapter and place. Player state is
 * static, so tearDown stops playback and clears the playlist before the next test.
 */
package com.dradefen;

import static com.dradefen.activities.PlayBookTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.dradefen.activities.PlayBookTest;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.Settings;
import com.dradefen.classes.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.player.Player;

/** App's player set-up: skip-beginning seek, chapter index and position kept, last book restored. */
@RunWith(RobolectricTestRunner.class)
public class AppPlayerTest {

    @After
    public void tearDown() throws Exception {
        Player.Stop().waitForCompletion();
        Player.playlist = null;
    }

    @Test
    public void pauseSavesThePlaceAndTheNextStartRestoresTheBook() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        AudioBook book = PlayBookTest.newBook();
        // Both are saved to the database so the restarted App can load them back.
        User.getInstance().save();
        book.saveFull();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.pref_skip_beginning_seconds), 30).commit();
        Player.Settings.PlayBackSpeed = 1.5f;

        App.SetCurrentAudioBook(book._id).waitForCompletion();
        Player.Play(book.chapters.get(1));
        // 30000 ms is the 30 seconds set in the preference above.
        waitFor(() -> Player.getCurrentPosition() >= 30000); // the opening skipped
        waitFor(() -> AudioBook.get(book._id).chapterIx == 1);
        Player.pause();
        // The chapter row keeps the position in seconds (30), while the rebuilt playlist reports
        // it in milliseconds (30000).
        assertEquals(30, Chapter.find(Chapter.class, "URI = ?", book.chapters.get(1).uri).get(0).position);

        // the next start: the stored book is the playlist again, at its chapter and place
        Player.Stop().waitForCompletion();
        // With the playlist cleared, the wait for a non-null playlist below shows that onCreate
        // rebuilt it.
        Player.playlist = null;
        app.onCreate();
        waitFor(() -> Player.playlist != null);
        assertEquals(book._id, Player.playlist.id());
        assertEquals(1, Player.playlist.ix());
        assertEquals(30000, Player.playlist.medias().get(1).position());
        assertEquals(book._id, Settings.GetCurrentAudioBookId());
    }
}
