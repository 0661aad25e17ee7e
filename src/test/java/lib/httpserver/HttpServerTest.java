package lib.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The NanoHTTPD server (HttpServer) on 127.0.0.1 serves a file and proxies a url. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    com.sun.net.httpserver.HttpServer upstream;
    HttpServer server;
    int port;
    final byte[] media = "proxied media bytes".getBytes();

    @Before
    public void setUp() throws Exception {
        upstream = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/media.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, media.length);
            exchange.getResponseBody().write(media);
            exchange.close();
        });
        upstream.start();
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = new HttpServer(RuntimeEnvironment.getApplication(), "127.0.0.1", port);
    }

    @After
    public void tearDown() {
        server.stop();
        upstream.stop(0);
    }

    byte[] get(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
        connection.setReadTimeout(5000);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    @Test
    public void servesAFileAndAProxiedUrl() throws Exception {
        File file = File.createTempFile("served", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), "file bytes".getBytes());
        assertArrayEquals("file bytes".getBytes(), get("/file?path=" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8")));

        String url = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/media.mp3";
        assertArrayEquals(media, get("/url?path=" + URLEncoder.encode(url, "UTF-8")));
    }
}
