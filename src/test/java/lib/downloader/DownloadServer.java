/*
 * Serves fixed bytes over HTTP so the download tests can count requests and pause a transfer
 * midway. Each exchange is logged before it is answered, so hits also counts refused and
 * interrupted requests. The release latch is shared state: tests count it down to let a parked
 * /slow/ handler finish, and stop does the same so no handler thread is left waiting. network and
 * waitUntil both idle the Robolectric main looper, which is how broadcasts and posted callbacks
 * get to run inside a test.
 */
package lib.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test fixture: an HTTP server on 127.0.0.1 (ephemeral port) for the download tests. Any path
 * answers DATA; /missing answers 404; /slow/... sends 1000 bytes, then waits for release before
 * the rest. Requests are logged as "path header-value" (header X-Token).
 */
public class DownloadServer {
    /**
     * Static and refilled from seed 5 by every constructor, so each test sees the same 40000 bytes
     * and can compare downloaded files with them.
     */
    public static final byte[] DATA = new byte[40000];
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Count of one: once released, every later /slow/ request streams straight through.
     */
    public volatile CountDownLatch release = new CountDownLatch(1);
    final HttpServer server;

    public DownloadServer() throws IOException {
        new Random(5).nextBytes(DATA);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A missing header is logged as null, e.g. /book/1.mp3 null.
            requests.add(path + " " + ex.getRequestHeaders().getFirst("X-Token"));
            if (path.equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, DATA.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.startsWith("/slow/")) {
                    out.write(DATA, 0, 1000);
                    out.flush();
                    // Waits at most five seconds and then sends the rest anyway; if the client has
                    // gone, the write throws and the exception is swallowed.
                    release.await(5, TimeUnit.SECONDS);
                    out.write(DATA, 1000, DATA.length - 1000);
                } else out.write(DATA);
            } catch (Exception ignored) {
            }
        });
        // A cached pool, so a handler parked on the latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        int n = 0;
        synchronized (requests) {
            // Matching on the path plus a space keeps /slow/1 from also counting /slow/10.
            for (String r : requests) if (r.startsWith(path + " ")) n++;
        }
        return n;
    }

    public void stop() {
        release.countDown();
        server.stop(0);
    }

    /** Sets the active network (Wi-Fi or mobile) and tells the receivers, as the system does. */
    public static void network(int type, boolean broadcast) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        if (broadcast) app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Idles the looper before each check so callbacks posted to the main thread are seen; an
        // interrupt stops the waiting and fails the same way as a timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
    }
}
