/*
 * Drives DownLoadManager end to end against a local DownloadServer. Whole books and single
 * chapters go through DownloadUtil, single files through downloadOne, and raw requests through the
 * internal coolerfall manager so retry, duplicate and cancel callbacks can be watched. Each test
 * starts from setUp, which builds a fresh manager with one download thread, points storage at a
 * temporary folder and makes Wi-Fi the active network without a broadcast. The single thread is
 * what makes drain meaningful: a marker request finishing proves every earlier job has run.
 * Network changes go through network(...) and waits through waitUntil, and both run the main
 * looper so receivers and posted callbacks happen.
 */
package lib.downloader;

import static lib.downloader.DownloadServer.DATA;
import static lib.downloader.DownloadServer.network;
import static lib.downloader.DownloadServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;

import bolts.Task;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.DownloadUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.downloader.coolerfall.DownloadCallback;
import lib.downloader.coolerfall.DownloadManager;
import lib.downloader.coolerfall.DownloadRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    DownloadServer server;
    /**
     * Captured when the test instance is built so tearDown can restore the JVM-wide default; left
     * in place, the test selector would route later tests through a stopped server.
     */
    ProxySelector systemProxies = ProxySelector.getDefault();

    @Before
    public void setUp() throws IOException {
        server = new DownloadServer();
        // Book urls name the gutenberg host: it is reached through this machine's server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(!uri.getHost().startsWith("gutenberg") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", URI.create(server.url("/")).getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        DownLoadManager.setThreadPoolSize(1); // a new manager, on this test's App and proxies
        DownLoadManager.setStorageLocation(storage.getRoot().getPath());
        // Wi-Fi is made active without a broadcast, so no connectivity receiver fires before the
        // test begins.
        network(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() {
        // Cancelling first keeps the download thread from using the proxy and server that the next
        // two steps remove; server.stop also counts down its latch so a handler parked on a slow
        // path returns.
        DownLoadManager.cancelAll();
        ProxySelector.setDefault(systemProxies);
        server.stop();
    }

    @Test
    public void downloadsABookThatThenPlaysFromTheFile() throws Exception {
        Chapter chapter = new Chapter();
        chapter.uri = "http://gutenberg.test/book/1.mp3";
        chapter.name = "One";
        AudioBook book = new AudioBook();
        book.title = "Book";
        book.chapters.add(chapter);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Download> progress = new ArrayList<>(), complete = new ArrayList<>();
        // Both subjects are subscribed before the download starts and unsubscribed after it, so
        // the lists hold only this book's events.
        Subscription p = DownLoadManager.ProgressEvents.subscribe(progress::add), c = DownLoadManager.CompleteEvents.subscribe(complete::add);

        Task<Download> task = DownloadUtil.downloadGutenberg(Robolectric.setupActivity(Activity.class), book);
        waitUntil(task::isCompleted);
        p.unsubscribe();
        c.unsubscribe();

        File file = DownLoadManager.getFile(chapter.uri);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // The partial folder must be empty afterwards, showing the finished file left it for the
        // downloads location.
        assertEquals(0, new File(storage.getRoot(), DownLoadManager.PARTIAL_FOLDER).list().length);
        assertEquals(file.getAbsolutePath(), Download.get(chapter.uri).filePath);
        assertTrue(Download.isComplete(chapter.uri));
        assertFalse(progress.isEmpty());
        // Exactly one completion event, and it is the very Download the task returned.
        assertEquals(Arrays.asList(task.getResult()), complete);
        assertTrue(DownLoadManager.isDownloaded(chapter.uri));
        assertEquals(file.getAbsolutePath(), chapter.getPlayUri());
    }

    @Test
    public void queueOnMobileDataDownloadsTheChapterOnWifi() throws Exception {
        Chapter chapter = new Chapter();
        chapter.uri = server.url("/book/4.mp3");
        chapter.name = "Four";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Mobile data becomes active silently, so the chapter request sees it and the dialog used
        // on the next lines is shown.
        network(ConnectivityManager.TYPE_MOBILE, false);

        Task<Boolean> task = DownloadUtil.downloadChapter(Robolectric.setupActivity(Activity.class), chapter);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(task.getResult());
        // Drained before counting hits, so any job that had been queued has already run and a zero
        // means nothing was fetched.
        drain(DownLoadManager.getInternalManager());
        assertEquals(0, server.hits("/book/4.mp3"));
        network(ConnectivityManager.TYPE_WIFI, true);
        waitUntil(() -> DownLoadManager.isDownloaded(chapter.uri));
    }

    @Test
    public void downloadOneWritesTheFile() throws Exception {
        File file = new File(storage.getRoot(), "subtitles/a.vtt");
        Task<Boolean> task = DownLoadManager.downloadOne(server.url("/subs/a.vtt"), file.getPath());
        waitUntil(task::isCompleted);
        assertTrue(task.getResult());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailingUrlIsRetriedThenFails() {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // retryTime(2) allows two retries after the first attempt, 10 ms apart, so a 404 gives
        // three requests and the events retry, retry, then one failure carrying the status code.
        DownLoadManager.getInternalManager().add(request("/missing", events).retryTime(2).retryInterval(10, TimeUnit.MILLISECONDS).build());
        waitUntil(() -> events.contains("failure 404"));
        assertEquals(Arrays.asList("retry", "retry", "failure 404"), events);
        assertEquals(3, server.hits("/missing"));
    }

    @Test
    public void aRunningUrlIsRefusedAndACancelledOneStops() {
        DownloadManager manager = DownLoadManager.getInternalManager();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        int id = manager.add(request("/slow/1", events).build());
        assertTrue(id > 0);
        // A second request for a URL that is already running is refused with -1 instead of being
        // queued.
        assertEquals(-1, manager.add(request("/slow/1", events).build()));
        // Cancel waits for onStart so it hits a transfer in progress; /slow/1 holds the connection
        // open after 1000 bytes until the latch is released.
        waitUntil(() -> events.contains("start"));

        manager.cancel(id);
        // isDownloading is already false when cancel returns, not only once the download thread
        // notices.
        assertFalse(manager.isDownloading(id));
        drain(manager);
        // A cancelled request reports neither success nor failure and is not fetched again: one
        // hit only.
        assertEquals(Arrays.asList("start"), events);
        assertEquals(1, server.hits("/slow/1"));
    }

    @Test
    public void onlyOnWifiWaitsOffWifiAndTheReceiverResumesOnWifi() throws Exception {
        // A static flag, so it holds for the manager built in setUp; downloads are then expected
        // to wait while the active network is mobile.
        DownLoadManager.onlyOnWifi = true;
        network(ConnectivityManager.TYPE_MOBILE, true);
        String url = server.url("/book/2.mp3");
        // Null headers are accepted, and the task completes while the download is still held,
        // before any byte is fetched.
        Task<Download> queued = DownLoadManager.queue(url, null, storage.getRoot() + "/q/2.mp3");
        waitUntil(queued::isCompleted);
        drain(DownLoadManager.getInternalManager());
        assertEquals(0, server.hits("/book/2.mp3"));
        // The held job still counts as downloading, which is what lets the Wi-Fi receiver find it
        // and resume it.
        assertTrue(DownLoadManager.isDownloading());
        network(ConnectivityManager.TYPE_WIFI, true);
        // Broadcasting Wi-Fi resumes it; bytesWritten reaching 40000 shows the whole body arrived.
        waitUntil(() -> Download.get(url).bytesWritten == DATA.length);

        // Wi-Fi lost mid-download: WiFiReceiver cancels it, then restarts it when Wi-Fi returns,
        // and the resumed partial file ends in the downloads folder.
        String slow = server.url("/slow/3");
        DownLoadManager.start(slow, "3.mp3", true); // tracked once it returns, so the receiver sees it
        waitUntil(() -> server.hits("/slow/3") == 1);
        // Wi-Fi is lost while the slow handler is still parked after its first 1000 bytes.
        network(ConnectivityManager.TYPE_MOBILE, true);
        waitUntil(() -> !DownLoadManager.isDownloading());
        // Releasing the latch lets the parked handler finish, and with the count now zero the
        // resumed request below is answered without waiting.
        server.release.countDown();
        network(ConnectivityManager.TYPE_WIFI, true);
        waitUntil(() -> DownLoadManager.isDownloaded(slow));
        // Two hits: the cancelled first request and the resumed one.
        assertEquals(2, server.hits("/slow/3"));
        assertArrayEquals(DATA, Files.readAllBytes(DownLoadManager.getFile(slow).toPath()));
        assertEquals(0, new File(storage.getRoot(), DownLoadManager.PARTIAL_FOLDER).list().length);
    }

    @Test
    public void aPathWhoseFolderCannotBeMadeIsRejectedAndNotQueued() throws Exception {
        String url = server.url("/book/4.mp3");
        Task<Download> queued = DownLoadManager.queue(url, null, storage.newFile("f") + "/4.mp3"); // its folder would be a file
        waitUntil(queued::isCompleted);
        drain(DownLoadManager.getInternalManager());
        // The task faults, no Download row is saved and nothing is requested, all checked after a
        // drain so a late job could not slip in.
        assertTrue(queued.isFaulted());
        assertNull(Download.get(url));
        assertEquals(0, server.hits("/book/4.mp3"));
    }

    /**
     * Builds a request for a server path whose file lands at the same path under the temporary
     * folder, and records each callback as a word; a failure carries its HTTP status, e.g. failure
     * 404.
     */
    DownloadRequest.Builder request(String path, List<String> events) {
        return new DownloadRequest.Builder().url(server.url(path)).destinationFilePath(storage.getRoot() + path)
                .downloadCallback(new DownloadCallback() {
                    @Override
                    public void onStart(int downloadId, long totalBytes) {
                        events.add("start");
                    }

                    @Override
                    public void onRetry(int downloadId) {
                        events.add("retry");
                    }

                    @Override
                    public void onSuccess(int downloadId, String filePath) {
                        events.add("success");
                    }

                    @Override
                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                        events.add("failure " + statusCode);
                    }
                });
    }

    /** With one download thread, a later request's success means every job before it has run. */
    void drain(DownloadManager manager) {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // The path is made unique with nanoTime because a URL that is already running would be
        // refused; waiting for its success, not just any event, is what proves the queue ahead of
        // it is empty.
        manager.add(request("/drain" + System.nanoTime(), events).build());
        waitUntil(() -> events.contains("success"));
    }
}
