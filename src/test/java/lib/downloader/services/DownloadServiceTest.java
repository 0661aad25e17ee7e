/*
 * Runs a download through DownloadService as the system would. queueByService starts the service,
 * the captured intent is delivered to a Robolectric-built service, and the Pause and Resume
 * actions of its foreground notification are fed back into onStartCommand. The slow server path
 * keeps the transfer open so the pause lands mid-download, and the request log checks that the
 * X-Token header reaches both the first request and the resumed one.
 */
package lib.downloader.services;

import static lib.downloader.DownloadServer.DATA;
import static lib.downloader.DownloadServer.network;
import static lib.downloader.DownloadServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import lib.downloader.DownLoadManager;
import lib.downloader.Download;
import lib.downloader.DownloadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    DownloadServer server;

    @Before
    public void setUp() throws Exception {
        server = new DownloadServer();
        // No storage location is set, since the request names its own file path.
        DownLoadManager.setThreadPoolSize(1); // a new manager, on this test's App
        network(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() {
        DownLoadManager.cancelAll();
        server.stop();
    }

    @Test
    public void queuesWithHeadersKeepsItsNotificationAndItsActionsPauseAndResume() throws Exception {
        String url = server.url("/slow/s.mp3");
        File file = new File(storage.getRoot(), "s.mp3");
        DownLoadManager.queueByService(url, Collections.singletonMap("X-Token", "t1"), file.getPath());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers the captured intent as start id 1; the later commands use
        // ids 2 and 3.
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        DownloadService service = controller.get();
        waitUntil(() -> server.requests.contains("/slow/s.mp3 t1"));
        waitUntil(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification downloading = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pause", downloading.actions[0].title.toString());

        // Fires the Pause action by delivering the intent saved in its PendingIntent straight to
        // the service.
        service.onStartCommand(shadowOf(downloading.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(DownLoadManager.isDownloading());
        Notification paused = shadowOf(service).getLastForegroundNotification();
        assertEquals("Resume", paused.actions[0].title.toString());

        // Released before resuming, so the new request is answered in full without waiting on the
        // latch.
        server.release.countDown();
        service.onStartCommand(shadowOf(paused.actions[0].actionIntent).getSavedIntent(), 0, 3);
        waitUntil(() -> Download.get(url).bytesWritten == DATA.length);
        assertEquals(2, Collections.frequency(server.requests, "/slow/s.mp3 t1")); // headers kept for the resume
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // Destroys the service so it does not outlive the test.
        controller.destroy();
    }
}
