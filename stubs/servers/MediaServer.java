/*
 * Stub server standing in for the sites the media code asks, which can't be had here: the
 * YouTube and Vimeo extractors' video data (GET /youtube/<id>, GET /vimeo/<id>), the link
 * extractor API (POST /get), HLS playlists (GET /hls/<name>.m3u8, /<name>.playlist.m3u8), the
 * subtitle API (POST /api_subtitle/search) and the files those answers link to (/video/..,
 * /thumb/.., /subtitles/<n>.srt|.vtt, segments). Every answer is computed from the request and
 * stubs/servers/data/media.json (read relative to the project root).
 * Start: java servers.MediaServer <port> [data file]
 */
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class MediaServer extends StubServer {
    final JsonObject data;

    public MediaServer(String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        MediaServer s = new MediaServer(args.length > 1 ? args[1] : "stubs/servers/data/media.json");
        s.start(Integer.parseInt(args[0]));
        System.out.println("media server on http://127.0.0.1:" + args[0] + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String[] parts = path.substring(1).split("/");

            if (path.startsWith("/youtube/")) {
                JsonObject video = youtube(parts[1], base);
                if (video == null) send(ex, 404, "text/plain", "no such video".getBytes());
                else json(ex, video);
            } else if (path.startsWith("/vimeo/")) {
                JsonObject v = data.getAsJsonObject("vimeo").getAsJsonObject(parts[1]);
                if (v == null) send(ex, 404, "text/plain", "no such video".getBytes());
                else if (v.has("password") && !v.get("password").getAsString().equals(p.get("password")))
                    send(ex, 403, "text/plain", "password needed".getBytes());
                else {
                    JsonObject video = new JsonObject(), streams = new JsonObject(), thumbs = new JsonObject();
                    for (JsonElement q : v.getAsJsonArray("qualities")) {
                        streams.addProperty(q.getAsString(), base + "video/vimeo/" + parts[1] + "/" + q.getAsString() + ".mp4");
                        thumbs.addProperty(q.getAsString(), base + "thumb/vimeo/" + parts[1] + "/" + q.getAsString() + ".png");
                    }
                    video.addProperty("title", v.get("title").getAsString());
                    video.add("streams", streams);
                    video.add("thumbs", thumbs);
                    json(ex, video);
                }
            } else if (path.equals("/get")) {
                // the link extractor: a watch link's best stream, as a JSON string
                String url = p.getOrDefault("url", "");
                String id = url.contains("v=") ? url.replaceAll(".*[?&]v=([^&]+).*", "$1") : "";
                JsonObject video = youtube(id, base);
                if (video == null) send(ex, 404, "text/plain", "nothing found".getBytes());
                else json(ex, video.getAsJsonArray("formats").get(0).getAsJsonObject().get("url"));
            } else if (path.equals("/api_subtitle/search")) {
                json(ex, searchSubtitles(p.getOrDefault("query", ""), p.getOrDefault("language", ""), base));
            } else if (path.startsWith("/subtitles/")) {
                String name = parts[1];
                int i = Integer.parseInt(name.substring(0, name.indexOf('.')));
                JsonArray all = data.getAsJsonArray("subtitles");
                if (i < 0 || i >= all.size()) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, name.endsWith(".vtt") ? "text/vtt" : "application/x-subrip",
                        subtitleFile(all.get(i).getAsJsonObject(), name.endsWith(".vtt")).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".m3u8")) {
                String playlist = playlist(parts);
                if (playlist == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".ts")) {
                // Unlike a real HLS segment, this body is 1504 bytes (eight blocks of 188) of a
                // counting pattern seeded by the path's hash, not built as MPEG-TS packets, so it
                // carries no decodable media.
                send(ex, 200, "video/mp2t", bytes(path, 188 * 8));
            } else if (path.startsWith("/video/")) {
                // Unlike a real video file, this is 2048 pattern bytes with no MP4 box structure,
                // so nothing in it decodes as video; the same path always gives the same bytes.
                send(ex, 200, "video/mp4", bytes(path, 2048));
            } else if (path.startsWith("/thumb/")) {
                // Unlike a real thumbnail, the image is a 32×18 PNG filled with one colour, the
                // low 24 bits of the path's hash, so it shows no picture and different paths
                // usually differ only in colour.
                BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 32; x++) for (int y = 0; y < 18; y++) image.setRGB(x, y, path.hashCode() & 0xffffff);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    JsonObject youtube(String id, String base) {
        JsonObject v = data.getAsJsonObject("youtube").getAsJsonObject(id);
        if (v == null) return null;
        JsonObject video = new JsonObject();
        JsonArray formats = new JsonArray();
        for (JsonElement e : v.getAsJsonArray("formats")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.addProperty("url", base + "video/youtube/" + id + "/" + f.get("itag").getAsInt() + ".mp4");
            formats.add(f);
        }
        video.addProperty("title", v.get("title").getAsString());
        video.add("formats", formats);
        return video;
    }

    /** Subtitles in the language whose title holds every word of the query (all of them for none). */
    List<Map<String, String>> searchSubtitles(String query, String language, String base) {
        List<Map<String, String>> found = new ArrayList<>();
        JsonArray all = data.getAsJsonArray("subtitles");
        for (int i = 0; i < all.size(); i++) {
            JsonObject s = all.get(i).getAsJsonObject();
            String title = s.get("title").getAsString();
            if (!s.get("langcode").getAsString().equals(language)) continue;
            boolean match = true;
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
                match &= title.toLowerCase(Locale.ROOT).contains(word);
            if (!match) continue;
            Map<String, String> sub = new LinkedHashMap<>();
            sub.put("filename", title.replaceAll("\\W+", "_") + "." + language + ".srt");
            sub.put("url", base + "subtitles/" + i + ".srt");
            sub.put("lang", s.get("lang").getAsString());
            sub.put("langcode", language);
            found.add(sub);
        }
        return found;
    }

    static String subtitleFile(JsonObject s, boolean vtt) {
        StringBuilder b = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
        JsonArray cues = s.getAsJsonArray("cues");
        for (int i = 0; i < cues.size(); i++) {
            JsonArray c = cues.get(i).getAsJsonArray();
            String from = c.get(0).getAsString(), to = c.get(1).getAsString();
            if (vtt) { from = from.replace(',', '.'); to = to.replace(',', '.'); }
            b.append(i + 1).append('\n').append(from).append(" --> ").append(to).append('\n').append(c.get(2).getAsString()).append("\n\n");
        }
        return b.toString();
    }

    /**
     * /hls/<name>.m3u8 or /<name>.playlist.m3u8: the master, one variant per rendition;
     * /hls/<name>/<height>.m3u8: that variant's media playlist of three segments.
     */
    String playlist(String[] parts) {
        JsonObject hls = data.getAsJsonObject("hls");
        String last = parts[parts.length - 1];
        if (parts.length == 3 && parts[0].equals("hls") && hls.has(parts[1])) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) b.append("#EXTINF:4.0,\n").append(last.replace(".m3u8", "")).append("_").append(i).append(".ts\n");
            return b.append("#EXT-X-ENDLIST\n").toString();
        }
        String name = last.replace(".playlist.m3u8", "").replace(".m3u8", "");
        boolean master = parts.length == 1 ? last.endsWith(".playlist.m3u8") : parts.length == 2 && parts[0].equals("hls");
        if (!master || !hls.has(name)) return null;
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (JsonElement e : hls.getAsJsonArray(name)) {
            JsonObject v = e.getAsJsonObject();
            String resolution = v.get("resolution").getAsString();
            b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v.get("bandwidth").getAsInt()).append(",RESOLUTION=").append(resolution).append('\n')
                    .append(parts.length == 2 ? "" : "hls/").append(name).append('/').append(resolution.split("x")[1]).append(".m3u8\n");
        }
        return b.toString();
    }

    /** Stand-in media bytes, the same for the same path. */
    static byte[] bytes(String path, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (path.hashCode() * 31 + i);
        return b;
    }

    void json(HttpExchange ex, Object answer) throws IOException {
        send(ex, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** StubServer's send, open to any origin; a HEAD request gets the headers alone. */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        StubServer.send(ex, code, type, "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : body);
    }
}
