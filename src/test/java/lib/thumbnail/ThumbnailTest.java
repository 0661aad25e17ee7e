/*
 * Starts a local MediaServer once for the class from a JSON stub and serves cover images to the
 * loaders. One test loads a cover into a sized ImageView with Thumbnail.loadRounded and fetches a
 * bitmap off the main thread with Thumbnail.bitmap. It then saves that bitmap through
 * ThumbnailCache and reads it back. The other test writes HLS playlists to a temp directory and
 * queues several ThumbnailRetriever requests, checking that the last one still completes with its
 * first frame.
 */
package lib.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import bolts.Task;

import com.dradefen.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lib.mediafinder.ContentTypeRequester;
import lib.player.MediaBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import servers.MediaServer;

/** Cover images as the book lists, the player and the notification load them, the thumbnail cache, and HLS streams' thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    /**
     * Shared by every test in the class, set in startServer and stopped in stopServer.
     */
    static MediaServer server;
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MediaServer("stubs/servers/data/media.json");
        server.start(0);
        // The base URL is built after start from the port the server reports, so the URL and the
        // listener agree.
        base = "http://127.0.0.1:" + server.port() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void coversLoadIntoViewsAndTheNotification() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The layout gives the view a 48×48 size, and the loaded bitmap must match it.
        view.layout(0, 0, 48, 48);
        Thumbnail.loadRounded(base + "thumb/lamp.png", R.drawable.ic_dradefen, view);
        // Waits up to 15 s. Each pass sleeps 20 ms for background threads, then advances the main
        // looper 50 ms, so a 200 ms batch is delivered within about four passes.
        long end = System.currentTimeMillis() + 15000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso batches its results 200 ms
        }
        // If the deadline passes without a BitmapDrawable, this cast fails the test.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        assertEquals(48, shown.getHeight());

        // the notification's cover is fetched off the main thread
        Future<Bitmap> cover = Executors.newSingleThreadExecutor().submit(() ->
                Thumbnail.bitmap(RuntimeEnvironment.getApplication(), base + "thumb/lamp.png", R.drawable.ic_item, 100, 100));
        // The 15 s timeout keeps a stalled fetch from hanging the test; the bitmap was requested
        // at 100×100.
        Bitmap notification = cover.get(15, TimeUnit.SECONDS);
        assertEquals(100, notification.getWidth());

        String key = base + "thumb/lamp.png";
        // The key has no cached file before the save.
        assertNull(ThumbnailCache.INSTANCE.getFilePath(key));
        // save runs as a Task whose result is the stored file path, which getFilePath must then
        // return.
        Task<String> saved = ThumbnailCache.INSTANCE.save(key, notification);
        saved.waitForCompletion(10, TimeUnit.SECONDS);
        assertNotNull(saved.getResult());
        assertEquals(saved.getResult(), ThumbnailCache.INSTANCE.getFilePath(key));
        Task<Bitmap> cached = ThumbnailCache.INSTANCE.getBitmap(key);
        cached.waitForCompletion(10, TimeUnit.SECONDS);
        // Reading back gives the 100-pixel-wide bitmap that was saved.
        assertEquals(100, cached.getResult().getWidth());
    }

    /**
     * Returns a file: URI, so a relative variant line such as "720.m3u8" resolves against the same
     * temp directory.
     */
    static String playlist(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes());
        return file.toURI().toString();
    }

    @Test
    public void hlsStreamsGiveTheirFirstFrameOrNoneAndTheQueueMovesOn() throws Exception {
        // the segment's type is probed as this media class keeps it (the app's Chapter keeps none)
        ContentTypeRequester._mediaClass = MediaBase.class;
        File dir = Files.createTempDirectory("hls").toFile();
        // a master whose variant is a relative path: the frame of that variant's first segment
        String segment = base + "video/harbour/720_0.mp4";
        // Registers a 16×9 frame for the segment's URL at time 1; the retriever's answer is
        // checked against that width.
        ShadowMediaMetadataRetriever.addFrame(segment, new HashMap<>(), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        playlist(dir, "720.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n" + segment + "\n#EXT-X-ENDLIST\n");
        String master = playlist(dir, "harbour.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2400000\n720.m3u8\n");

        // streams with no frame to take (audio only, a variant that is no media playlist, no
        // segments) end with none, so the request queued behind them runs
        String audio = playlist(dir, "audio.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",URI=\"en.m3u8\"\n");
        // This master's only variant is the audio-only master, not a media playlist.
        String nested = playlist(dir, "nested.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n" + audio + "\n");
        // A media playlist that ends with no segments.
        String empty = playlist(dir, "empty.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-ENDLIST\n");
        // These three requests are queued first and their results ignored. The master's request
        // waits behind them and can only finish if each of them ends.
        for (String none : List.of(audio, nested, empty)) ThumbnailRetriever.requestBitmap(none);
        Task<Bitmap> thumb = ThumbnailRetriever.requestBitmap(master);
        // waitForCompletion returns false on timeout, so a stuck queue fails here.
        assertTrue(thumb.waitForCompletion(10, TimeUnit.SECONDS));
        // Width 16 shows that the frame came from the variant's first segment.
        assertEquals(16, thumb.getResult().getWidth());
    }
}
