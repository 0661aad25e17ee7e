/*
 * Exercises the app's local proxy servers against a second, fake origin server on 127.0.0.1.
 * HttpServer serves stored files through /file and remote media through /url and /live, honouring
 * byte ranges; LocalServer does the same on a static port and also decrypts AES-128 HLS segments;
 * XServer builds an HLS media source and streams to socket clients. setUp starts the origin and a
 * fresh HttpServer on a free port, and tearDown stops both plus any LocalServer a test started.
 * The /live/ context serves whatever a test puts in served, which lets one test script a whole
 * encrypted playlist. Stopping is checked by joining the server thread and binding its port again.
 */
package lib.httpserver;

import static lib.downloader.DownloadServer.waitUntil;
import static lib.player.HttpServerUtilTest.body;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lib.player.HttpServerUtilTest;
import lib.player.MediaBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The proxy servers on 127.0.0.1: the NanoHTTPD one (HttpServer), LocalServer and XServer. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    com.sun.net.httpserver.HttpServer upstream;
    HttpServer server;
    int port;
    /**
     * 19 bytes, so a full Content-Range for bytes 4 to 7 reads bytes 4-7/19.
     */
    final byte[] media = "proxied media bytes".getBytes();
    final Map<String, byte[]> served = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        upstream = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/media.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // as a media host does, a range is answered with just its slice
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the bytes=from-to form is parsed; bytes=4-7 gives a 206 with Content-Range
            // bytes 4-7/19 and a 4-byte body.
            int from = 0, to = media.length - 1;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                to = Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            exchange.getResponseBody().write(media, from, to - from + 1);
            exchange.close();
        });
        upstream.createContext("/live/", exchange -> {
            // Paths are looked up exactly as the test stored them, e.g. /live/seg0.ts.
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        port = freePort();
        server = new HttpServer(RuntimeEnvironment.getApplication(), "127.0.0.1", port);
    }

    @After
    public void tearDown() {
        server.stop();
        upstream.stop(0);
        // LocalServer keeps a static instance, and one left running would hold its port into the
        // next test.
        if (LocalServer._localServer != null) LocalServer._localServer.stop();
    }

    /**
     * Fetches from the server under test with no Range header and requires a plain 200.
     */
    byte[] get(String pathAndQuery) throws Exception {
        HttpURLConnection connection = HttpServerUtilTest.get("http://127.0.0.1:" + port + pathAndQuery, null);
        assertEquals(200, connection.getResponseCode());
        return body(connection);
    }

    /** A file in the phone's shared storage, where the servers serve files from. */
    static File storedFile(String name, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static int freePort() throws Exception {
        // Binds port 0 to learn a free port and releases it at once so the server under test can
        // bind it; the port is only known to be free at that moment.
        try (ServerSocket free = new ServerSocket(0)) { return free.getLocalPort(); }
    }

    /** Connects once the server has bound its port. */
    static Socket connect(int port) throws Exception {
        // Retries every 20 ms on refused connections for up to five seconds, covering servers that
        // bind on a background thread; any other error fails at once.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @Test
    public void servesAFileAndAProxiedUrl() throws Exception {
        File file = storedFile("served.mp3", "file bytes".getBytes());
        assertArrayEquals("file bytes".getBytes(), get("/file?path=" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8")));

        String url = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/media.mp3";
        assertArrayEquals(media, get("/url?path=" + URLEncoder.encode(url, "UTF-8")));
    }

    @Test
    public void aRangeOfAFileOrAProxiedUrlIsAnsweredWithJustThatSlice() throws Exception {
        // A 16-byte file, 0123456789abcdef, served through /file with its absolute path
        // URL-encoded.
        String file = "http://127.0.0.1:" + port + "/file?path=" + URLEncoder.encode(storedFile("ranged.mp3", "0123456789abcdef".getBytes()).getAbsolutePath(), "UTF-8");
        // bytes=2-5 covers indices 2 through 5 inclusive, giving 2345 with a 206.
        HttpURLConnection part = HttpServerUtilTest.get(file, "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertArrayEquals("2345".getBytes(), body(part));
        // An end past the file is clipped: 10-99 on 16 bytes becomes 10-15, the six bytes abcdef.
        HttpURLConnection pastTheEnd = HttpServerUtilTest.get(file, "bytes=10-99");
        assertEquals("bytes 10-15/16", pastTheEnd.getHeaderField("Content-Range"));
        assertArrayEquals("abcdef".getBytes(), body(pastTheEnd));

        String url = URLEncoder.encode("http://127.0.0.1:" + upstream.getAddress().getPort() + "/media.mp3", "UTF-8");
        // Both remote routes must pass the Range to the origin and relay its 206 and Content-Range
        // unchanged, giving bytes 4 to 7 of the media.
        for (String route : new String[] {"/url", "/live"}) {
            HttpURLConnection slice = HttpServerUtilTest.get("http://127.0.0.1:" + port + route + "?path=" + url, "bytes=4-7");
            assertEquals(206, slice.getResponseCode());
            assertEquals("bytes 4-7/" + media.length, slice.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(media, 4, 8), body(slice));
        }
    }

    @Test
    public void theLocalServerGoesOnPastClientsThatSendNoRequestAndStopsWhenAsked() throws Exception {
        File file = storedFile("local.mp3", "0123456789abcdef".getBytes());
        // The port is static and read at start, so it is set first.
        LocalServer._port = freePort();
        LocalServer.start(new MediaBase());
        // Three clients connect and leave without a request, and a fourth stays connected and
        // silent; the request that follows must still be served.
        for (int i = 0; i < 3; i++) connect(LocalServer._port).close();
        try (Socket silent = connect(LocalServer._port)) {
            HttpURLConnection part = HttpServerUtilTest.get("http://127.0.0.1:" + LocalServer._port + "/file?path=" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8"), "bytes=10-99");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 10-15/16", part.getHeaderField("Content-Range"));
            assertArrayEquals("abcdef".getBytes(), body(part));
        }

        LocalServer server = LocalServer._localServer;
        server.stop();
        // After stop, the server thread must end within five seconds, and binding the same port
        // again only succeeds once its socket has been closed.
        server._serverThread.join(5000);
        assertFalse(server._serverThread.isAlive());
        new ServerSocket(LocalServer._port).close();
    }

    @Test
    public void theLocalServerDecryptsEachSegmentWithItsOwnIv() throws Exception {
        String base = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/";
        byte[] key = "0123456789ABCDEF".getBytes();
        byte[] plain = "an MPEG-TS segment, decrypted".getBytes();
        served.put("/live/key.bin", key);
        // with no IV in the key tag, a segment's IV is its media sequence number
        for (int i = 0; i < 2; i++) {
            // With no EXT-X-MEDIA-SEQUENCE the first segment is number 0, and the number fills the
            // 16-byte IV big-endian, so segment 1 has 1 in its last byte.
            byte[] iv = new byte[16];
            iv[15] = (byte) i;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // The 29-byte text pads to two 16-byte blocks: 32 bytes of ciphertext per segment.
            served.put("/live/seg" + i + ".ts", cipher.doFinal(plain));
        }
        // a segment cut short, as by a dropped connection
        served.put("/live/seg2.ts", Arrays.copyOf(served.get("/live/seg1.ts"), 20));
        // The playlist lists seg0 to seg2 under one key URI with no IV; seg2 holds 20 bytes, not a
        // whole number of 16-byte blocks, so it cannot be decrypted.
        served.put("/live/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key.bin\"\n"
                + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:10.0,\nseg2.ts\n#EXT-X-ENDLIST\n").getBytes());
        MediaBase stream = new MediaBase();
        stream.id(base + "index.m3u8");
        LocalServer._port = freePort();
        LocalServer.start(stream);
        // start returns before the socket is bound, so the test waits for it.
        waitUntil(() -> LocalServer._localServer._serverSocket != null);
        String live = "http://127.0.0.1:" + LocalServer._port + "/live?path=";

        // The playlist is requested first, as a player would, before any of its segments.
        body(HttpServerUtilTest.get(live + URLEncoder.encode(base + "index.m3u8", "UTF-8"), null));
        for (int i = 0; i < 2; i++) {
            // Segment URLs go unencoded with decode=0 appended; only the first 29 bytes are
            // compared, so the check is against the decrypted text itself.
            byte[] got = body(HttpServerUtilTest.get(live + base + "seg" + i + ".ts&decode=0", null));
            assertArrayEquals(plain, Arrays.copyOf(got, plain.length));
        }
        // The cut-short segment must end in an IOException for the client instead of a normal
        // response.
        assertThrows(IOException.class, () -> HttpServerUtilTest.get(live + base + "seg2.ts&decode=0", null).getResponseCode());
    }

    @Test
    public void theXServerPlaysItsMediaToItsLatestClientAndStopsWhenAsked() throws Exception {
        MediaBase stream = new MediaBase();
        stream.id("http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/index.m3u8");
        XServer xserver = new XServer(RuntimeEnvironment.getApplication(), stream);
        // The media source is HLS and plays the stream's own id unchanged.
        assertEquals(Uri.parse(stream.id()), ((HlsMediaSource) xserver.createMediaSource()).getMediaItem().playbackProperties.uri);

        xserver.setPort(freePort());
        xserver.start();
        // Two clients in turn; readAllBytes on the first returns only when its stream ends, and
        // the five-second socket timeout turns a stream that never ends into a failure.
        try (Socket first = connect(xserver.getPort()); Socket second = connect(xserver.getPort())) {
            first.setSoTimeout(5000);
            // the first client's stream ends when the next one connects
            first.getInputStream().readAllBytes();
        }
        // As with LocalServer, stopping is proved by the thread ending and the port becoming
        // bindable again.
        xserver.stop();
        xserver.getServerThread().join(5000);
        assertFalse(xserver.getServerThread().isAlive());
        new ServerSocket(xserver.getPort()).close();
    }

    @Test
    public void theXServerCopiesAnInputThatEndsEarly() throws Exception {
        XServer xserver = new XServer(RuntimeEnvironment.getApplication(), new MediaBase());
        AtomicBoolean copied = new AtomicBoolean();
        // The copies run on their own thread, so a copy that blocks on missing input leaves copied
        // false after the join instead of hanging the test.
        Thread copy = new Thread(() -> {
            try {
                // the input is said to hold 20 bytes and holds 10
                xserver.sendBody(new DefaultExtractorInput(opened("0123456789"), 0, 20));
                // 6 bytes read and 2 peeked: the dump of the peeked bytes reads on to the input's end
                DefaultExtractorInput input = new DefaultExtractorInput(opened("0123456789"), 0, 10);
                // Reads 6 of the 10 bytes and then peeks 2 more; writeFile must still reach the
                // end of the input and return.
                input.skipFully(6);
                input.peekFully(new byte[2], 0, 2);
                xserver.writeFile(input);
                copied.set(true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        copy.start();
        copy.join(5000);
        copy.interrupt(); // a copy still going stops at its next read from the input
        // True only if both calls returned within the five-second join.
        assertTrue(copied.get());
    }

    /**
     * Returns the byte-array source already opened, ready for DefaultExtractorInput to read.
     */
    static ByteArrayDataSource opened(String data) throws IOException {
        ByteArrayDataSource source = new ByteArrayDataSource(data.getBytes());
        source.open(new DataSpec(Uri.EMPTY));
        return source;
    }
}
