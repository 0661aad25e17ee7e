/*
 * Builds a tiny one-chapter epub, records it as a finished download for the book's first chapter,
 * and plays the book through MainActivity. This checks that a text chapter is spoken through
 * TextToSpeech. Three outputs are watched: the subtitle of the first list row, the utterances
 * published on TextPlayer.onSpeakingEvents, and Player's playing state, which must move on to the
 * second chapter once the text ends. The shadowed TextToSpeech needs its init callback fired by
 * hand before speaking starts. tearDown stops the player and clears the playlist, so playback does
 * not carry into the next test.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lib.player.Player;
import lib.player.speedplayer.CustomMediaPlayer;

/** A Gutenberg book, in a JVM of its own: TextPlayer's state would outlive the test. */
@RunWith(RobolectricTestRunner.class)
public class TextBookTest {
    /**
     * Shared fixture from PlayBookTest; the test rewrites its id and its first chapter so that
     * chapter points at the epub.
     */
    AudioBook book = PlayBookTest.newBook();

    @After
    public void tearDown() throws Exception {
        // waitForCompletion blocks until the stop has finished, so no playback is still running
        // when the playlist is cleared.
        Player.Stop().waitForCompletion();
        Player.playlist = null;
    }

    /** A Gutenberg book: TextPlayer reads the downloaded epub through TextToSpeech into the header. */
    @Test
    public void textBookIsReadAloudIntoTheHeader() throws Exception {
        // The epub is written by hand as a zip: a mimetype entry, a container.xml pointing at
        // content.opf, a package whose spine lists one chapter, a table of contents, and one XHTML
        // page holding a single sentence.
        File epub = File.createTempFile("book", ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Lamp</dc:title><dc:identifier id=\"id\">pg1</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>"},
                {"toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"pg1\"/></head><docTitle><text>Lamp</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>"},
                {"c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><p>The keeper lit the lamp.</p></body></html>"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes("UTF-8"));
            }
        }
        // The chapter's uri is set to this download's url below, which links the chapter to the
        // local epub file saved here.
        Download download = new Download();
        download.url = "http://gutenberg.test/1.epub";
        download.filePath = epub.getAbsolutePath();
        download.save();
        book._id = "pg_1";
        book.chapters.get(0).uri = download.url;
        book.chapters.get(0).time = 0; // a text's length in time is unknown
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Player.Settings.PlayBackSpeed = 1.5f; // the audio chapters after it on the shadowed MediaPlayer
        List<String> read = new ArrayList<>();
        // Every utterance TextPlayer announces is collected; the one-paragraph page is expected to
        // yield exactly one, which is checked at the end.
        TextPlayer.onSpeakingEvents.subscribe(read::add);
        EventBus.getDefault().post(new AudioBookPlayEvent(book));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        TextView spoken = list.getAdapter().getView(0, null, list).findViewById(R.id.text_subtitle);
        // Polls until playback has created a TextToSpeech instance, because its init listener can
        // only be fetched after that.
        PlayBookTest.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // the engine is ready (Robolectric's TextToSpeech leaves its init call to the test)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        PlayBookTest.waitFor(() -> spoken.getText().toString().contains("The keeper lit the lamp."));

        // read to its end once (the engine tells each utterance done): the text counts as
        // finished and the next chapter plays
        PlayBookTest.waitFor(() -> Player.IsPlaying(book.chapters.get(1).uri));
        // Exactly one utterance shows the text was read once, not repeated, before playback moved
        // on. IsMediaComplete confirms chapter 0 counts as finished even though its time is 0.
        assertEquals(1, read.size());
        assertTrue(Player.IsMediaComplete(book.chapters.get(0)));
    }
}
