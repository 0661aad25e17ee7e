/*
 * Stand-in for vimeoextractor's VimeoExtractor (not served). It asks the video server that the
 * system property "vimeo.extractor.url" points at (this machine by default; stubs/servers/
 * MediaServer answers it) for the video with the identifier, on a background thread, sending
 * the password (if any) as a query parameter, and reports the video or the failure.
 */
package vimeoextractor;

import android.net.Uri;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class VimeoExtractor {
    public static String serverUrl = System.getProperty("vimeo.extractor.url", "http://127.0.0.1:8093/vimeo/");
    private static final VimeoExtractor instance = new VimeoExtractor();

    public static VimeoExtractor getInstance() {
        return instance;
    }

    public void fetchVideoWithIdentifier(final String identifier, final String videoPassword, final OnVimeoExtractionListener listener) {
        new Thread(() -> {
            VimeoVideo video;
            try {
                String url = serverUrl + Uri.encode(identifier) + (videoPassword != null ? "?password=" + Uri.encode(videoPassword) : "");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200)
                    throw new IOException("video " + identifier + ": HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    video = new VimeoVideo(json.optString("title"), map(json.getJSONObject("streams")), map(json.getJSONObject("thumbs")));
                }
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(video);
        }).start();
    }

    private static Map<String, String> map(JSONObject json) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
