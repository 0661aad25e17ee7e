package lib.player;

import static lib.player.fragments.PlayPickerFragmentTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lib.httpserver.HlsTransformer;
import lib.player.casting.Connectable;
import lib.player.casting.ConnectableManager;
import lib.player.casting.DiscoveryUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Streaming through the phone: lib.httpserver.Server answers real HTTP on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerUtilTest {
    com.sun.net.httpserver.HttpServer upstream;
    /**
     * Bodies by request path for the upstream server; tests add to it while the server runs, as
     * the cut segment does.
     */
    final Map<String, byte[]> served = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // the phone's Wi-Fi address is this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        upstream = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // Only the path is looked up, so a query string does not change which body is sent.
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
    }

    @After
    public void tearDown() throws Exception {
        upstream.stop(0);
        // Waiting for the stop keeps playback from one test from running into the next.
        Player.Stop().waitForCompletion();
        ConnectableManager.INSTANCE.disconnect();
    }

    public static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A ten-second read timeout keeps a server that never answers from hanging the test.
        connection.setReadTimeout(10000);
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    public static byte[] body(HttpURLConnection connection) throws Exception {
        // getInputStream throws for error statuses such as 404 or 416, so body is only called on a
        // successful answer.
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    @Test
    public void theDeviceGetsThePhonesUrlForALocalFileAndItsRanges() throws Exception {
        File file = File.createTempFile("chapter", ".mp3");
        file.deleteOnExit();
        byte[] bytes = "0123456789abcdef".getBytes();
        Files.write(file.toPath(), bytes);
        Chapter chapter = new Chapter();
        chapter.uri = file.getAbsolutePath();
        AudioBook book = new AudioBook();
        book.chapters.add(chapter);
        Player.SetCurrentPlaylist(book).waitForCompletion();

        DiscoveryUtil.INSTANCE.start();
        AtomicReference<Connectable> chromecast = new AtomicReference<>();
        // Discovery runs in the background, so the test polls until a Chromecast turns up among
        // the connectables; if several do, the last one seen is kept.
        waitFor(() -> {
            for (Connectable c : ConnectableManager.INSTANCE.getConnectables()) if (c.isChromeCast()) chromecast.set(c);
            return chromecast.get() != null;
        });
        assertTrue(ConnectableManager.INSTANCE.connect(chromecast.get()).waitForCompletion(5, java.util.concurrent.TimeUnit.SECONDS));

        // With a device connected, playing through the phone gives the device the phone's URL
        // instead of the file path.
        PlayerUtil.INSTANCE.playThroughPhone(chapter);
        waitFor(Player::IsPlaying);
        AtomicReference<String> playing = new AtomicReference<>();
        chromecast.get().getService().getAPI(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
            public void onSuccess(MediaInfo info) { playing.set(info.getUrl()); }
            public void onError(ServiceCommandError error) { }
        });
        String url = playing.get();
        // The device gets a loopback address with a port and a file-N path, not the local file
        // path.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/file-\\d+"));
        assertEquals(HttpServerUtil.getPlayUrl(chapter), url);

        // Of the 16 bytes, bytes=2-5 asks for indices 2 through 5, so the answer is 206 with the
        // four bytes 2345 and a total of 16 in Content-Range.
        HttpURLConnection part = get(url, "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/16", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 2, 6), body(part));

        // An end past the file is clipped to the last index, 15, so bytes=10-99 returns the six
        // bytes from index 10.
        HttpURLConnection pastTheEnd = get(url, "bytes=10-99");
        assertEquals(206, pastTheEnd.getResponseCode());
        assertEquals("bytes 10-15/16", pastTheEnd.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 10, 16), body(pastTheEnd));

        // A start at 16 is past the last index, so the server answers 416 and reports bytes
        // 0-0/16.
        HttpURLConnection past = get(url, "bytes=16-");
        assertEquals(416, past.getResponseCode());
        assertEquals("bytes 0-0/16", past.getHeaderField("Content-Range"));
    }

    @Test
    public void thePhonesServerGoesOnPastClientsThatSendNoRequest() throws Exception {
        File file = File.createTempFile("chapter", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), "file bytes".getBytes());
        MediaBase chapter = new MediaBase();
        chapter.id(file.getAbsolutePath());
        HttpServerUtil.start(chapter);
        String url = HttpServerUtil.getPlayUrl(chapter);
        int port = new URL(url).getPort();

        // Three clients connect and hang up at once, then a fourth stays connected without sending
        // a request while a real GET is made; that GET must still get the whole file, so a silent
        // client cannot hold up the server.
        for (int i = 0; i < 3; i++) new Socket("127.0.0.1", port).close();
        try (Socket silent = new Socket("127.0.0.1", port)) {
            HttpURLConnection connection = get(url, null);
            assertEquals(200, connection.getResponseCode());
            assertArrayEquals("file bytes".getBytes(), body(connection));
        }
    }

    @Test
    public void anHlsPlaylistIsRewrittenToThePhoneAndItsAesSegmentDecrypted() throws Exception {
        // Sixteen ASCII bytes make an AES-128 key, and an IV whose last byte is 7 matches the
        // IV=0x...07 attribute in the playlist below.
        byte[] key = "0123456789ABCDEF".getBytes();
        byte[] iv = new byte[16];
        iv[15] = 7;
        byte[] plain = "an MPEG-TS segment, decrypted".getBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        served.put("/live/key.bin", key);
        // PKCS5 padding makes the stored segment a whole number of 16-byte blocks, 32 bytes for
        // this 29-byte text.
        served.put("/live/seg1.ts", cipher.doFinal(plain));
        served.put("/live/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000007\n"
                + "#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes());
        String base = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/";

        // Overriding isAes to return true is the only change from a plain MediaBase; the checks
        // below show the key line rewritten and the segment decrypted for it.
        MediaBase stream = new MediaBase() {
            @Override
            public boolean isAes() { return true; }
        };
        stream.id(base + "index.m3u8");
        HttpServerUtil.start(stream);
        String url = HttpServerUtil.getPlayUrl(stream);
        String phone = url.substring(0, url.lastIndexOf('/'));
        // For a play URL ending in /file-3 this gives the same host and port with /hls-3?src=, the
        // prefix every rewritten link starts with before its URL-encoded source.
        String hls = phone + "/hls-" + url.substring(url.lastIndexOf('-') + 1) + "?src=";

        HttpURLConnection playlist = get(url, null);
        assertEquals(200, playlist.getResponseCode());
        List<String> lines = Arrays.asList(new String(body(playlist)).split("\n"));
        String segment = hls + URLEncoder.encode(base + "seg1.ts", "UTF-8");
        // The relative name seg1.ts comes back resolved against the playlist's address and routed
        // through the phone.
        assertTrue(lines.toString(), lines.contains(segment));
        assertTrue(lines.toString(), lines.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"" + hls
                + URLEncoder.encode(base + "key.bin", "UTF-8") + "\",IV=0x00000000000000000000000000000007"));

        // The query names the key's URL and the IV; 0x07 is the same value as the playlist's IV
        // without its leading zeros.
        HttpURLConnection decrypted = get(segment + "&keyUrl=" + URLEncoder.encode(base + "key.bin", "UTF-8") + "&encIV=0x07", null);
        assertEquals(200, decrypted.getResponseCode());
        byte[] got = body(decrypted);
        // Only the first plain.length bytes are compared, so the answer may carry further bytes
        // after the text.
        assertArrayEquals(plain, Arrays.copyOf(got, plain.length));

        // a segment cut short, as by a dropped connection, gets no answer
        served.put("/live/cut.ts", Arrays.copyOf(served.get("/live/seg1.ts"), 20));
        // 20 bytes is not a whole number of 16-byte AES blocks, so this segment cannot be
        // decrypted to its end.
        String cut = hls + URLEncoder.encode(base + "cut.ts", "UTF-8") + "&keyUrl=" + URLEncoder.encode(base + "key.bin", "UTF-8") + "&encIV=0x07";
        // Reading the status itself is expected to fail with an IOException.
        assertThrows(IOException.class, () -> get(cut, null).getResponseCode());

        // with the key tags left out, each segment line carries its key and IV
        HlsTransformer.Companion.setAesRemove(true);
        try {
            List<String> keyless = Arrays.asList(new String(body(get(url, null))).split("\n"));
            // In this form the key URL stays as the playlist wrote it, key.bin, and only the full
            // IV is URL-encoded.
            String line = segment + "&keyUrl=key.bin&encIV=" + URLEncoder.encode("0x00000000000000000000000000000007", "UTF-8");
            assertTrue(keyless.toString(), keyless.contains(line));
            // Fetching that line decrypts the segment just as the explicit query did.
            assertArrayEquals(plain, Arrays.copyOf(body(get(line, null)), plain.length));
        } finally {
            HlsTransformer.Companion.setAesRemove(false);
        }
    }

    @Test
    public void aPlaylistThatCannotBeRewrittenIsPassedOnAsItIs() throws Exception {
        // a blank line before the header: the player's parser skips it, the rewriting takes no such playlist
        byte[] playlist = "\n#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nhttp://127.0.0.1/seg1.ts\n#EXT-X-ENDLIST\n".getBytes();
        served.put("/live/blank.m3u8", playlist);
        MediaBase stream = new MediaBase();
        // The upstream server's port is chosen when it starts, so the address is built from it.
        stream.id("http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/blank.m3u8");
        HttpServerUtil.start(stream);

        HttpURLConnection connection = get(HttpServerUtil.getPlayUrl(stream), null);
        assertEquals(200, connection.getResponseCode());
        // The answer is the upstream playlist byte for byte, blank first line included.
        assertArrayEquals(playlist, body(connection));
    }
}
