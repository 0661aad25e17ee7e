package lib.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import bolts.Task;

import com.dradefen.R;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.MediaServer;

/** Cover images as the book lists, the player and the notification load them, and the thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    static MediaServer server;
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MediaServer("stubs/servers/data/media.json");
        server.start(0);
        base = "http://127.0.0.1:" + server.port() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void coversLoadIntoViewsAndTheNotification() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 48, 48);
        Thumbnail.loadRounded(base + "thumb/lamp.png", R.drawable.ic_dradefen, view);
        long end = System.currentTimeMillis() + 15000;
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso batches its results 200 ms
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        assertEquals(48, shown.getHeight());

        // the notification's cover is fetched off the main thread
        Future<Bitmap> cover = Executors.newSingleThreadExecutor().submit(() ->
                Thumbnail.bitmap(RuntimeEnvironment.getApplication(), base + "thumb/lamp.png", R.drawable.ic_item, 100, 100));
        Bitmap notification = cover.get(15, TimeUnit.SECONDS);
        assertEquals(100, notification.getWidth());

        String key = base + "thumb/lamp.png";
        assertNull(ThumbnailCache.INSTANCE.getFilePath(key));
        Task<String> saved = ThumbnailCache.INSTANCE.save(key, notification);
        saved.waitForCompletion(10, TimeUnit.SECONDS);
        assertNotNull(saved.getResult());
        assertEquals(saved.getResult(), ThumbnailCache.INSTANCE.getFilePath(key));
        Task<Bitmap> cached = ThumbnailCache.INSTANCE.getBitmap(key);
        cached.waitForCompletion(10, TimeUnit.SECONDS);
        assertEquals(100, cached.getResult().getWidth());
    }
}
