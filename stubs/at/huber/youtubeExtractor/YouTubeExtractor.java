/*
 * Stand-in for youtubeExtractor's YouTubeExtractor (at.huber.youtubeExtractor, not served). It
 * asks the video server that the system property "youtube.extractor.url" points at (this
 * machine by default; stubs/servers/MediaServer answers it) for the streams of the link's video,
 * on a background thread, and hands them to onExtractionComplete keyed by itag; null when the
 * link has no video id or the server has no such video.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class YouTubeExtractor {
    public static String serverUrl = System.getProperty("youtube.extractor.url", "http://127.0.0.1:8093/youtube/");

    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(final String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        new Thread(() -> {
            SparseArray<YtFile> files = null;
            VideoMeta meta = null;
            try {
                Uri uri = Uri.parse(youtubeLink);
                String id = "youtu.be".equals(uri.getHost()) ? uri.getLastPathSegment() : uri.getQueryParameter("v");
                if (id != null) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + Uri.encode(id)).openConnection();
                    if (connection.getResponseCode() == 200) {
                        try (InputStream in = connection.getInputStream()) {
                            JSONObject video = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            meta = new VideoMeta(id, video.optString("title"));
                            files = new SparseArray<>();
                            JSONArray formats = video.getJSONArray("formats");
                            for (int i = 0; i < formats.length(); i++) {
                                JSONObject f = formats.getJSONObject(i);
                                files.put(f.getInt("itag"), new YtFile(new Format(f.getInt("height")), f.getString("url")));
                            }
                        }
                    }
                    connection.disconnect();
                }
            } catch (Exception e) {
                files = null;
            }
            onExtractionComplete(files, meta);
        }).start();
    }
}
