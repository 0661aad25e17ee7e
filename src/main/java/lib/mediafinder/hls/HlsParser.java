/*
 * Reads an HLS or M3U playlist, from a local path or an HTTP url, and turns each uri line into an
 * HlsItem. createInputStream picks the source by whether uri starts with "/", and the HTTP branch
 * folds a Set-Cookie reply into headers as a Cookie entry. parse then walks the text line by line,
 * remembering the last tag line and pairing it with the next uri line, resolved against the
 * playlist uri. parseHlsPlaylist hands the same stream to ExoPlayer's own parser instead, and the
 * static helpers classify a url without reading it.
 */
package lib.mediafinder.hls;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.mediafinder.SslFixOkHttpClient;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HlsParser {
    static ArrayList<String> extensions = new ArrayList<String>() {{
        add("m3u8");
        add("m3u");
    }};
    /**
     * Matched exactly, so only these spellings count; the Apple type is listed in two casings for
     * that reason.
     */
    static ArrayList<String> contentTypes = new ArrayList<String>() {{
        add("application/x-mpegurl");
        add("application/vnd.apple.mpegurl");
        add("application/vnd.apple.mpegURL");
    }};

    String uri;
    Map<String, String> headers;

    /**
     * Never cleared, so each parse call on the same instance appends to the items of earlier
     * calls.
     */
    public List<HlsItem> items = new ArrayList<HlsItem>();
    /**
     * Reset to true at the start of each parse and cleared by a stream or media tag. It chooses
     * HlsMasterItem or HlsMediaItem for the next uri line.
     */
    public boolean isMaster = true;

    InputStream inputStream;

    public HlsParser(String uri) {
        this.uri = uri;
    }

    public HlsParser(String uri, Map<String, String> headers) {
        // Only this constructor trims the uri. The one-argument constructor keeps it as given, so
        // a leading space there sends even a local path down the HTTP branch.
        this.uri = uri.trim();
        this.headers = headers;
    }

    void createInputStream() throws IOException {
        if (uri.startsWith("/")) {
            createFileInputStream();
        } else {
            requestInputStream();
        }
    }

    void createFileInputStream() throws FileNotFoundException {
        inputStream = new FileInputStream(new File(uri));
    }

    void requestInputStream() throws IOException {
        try {
            Request request;
            if (headers == null) {
                request = new Request.Builder()
                        .url(uri)
                        .get()
                        .build();
            } else {
                request = new Request.Builder()
                        .url(uri)
                        .headers(Headers.of(headers))
                        .build();
            }
            OkHttpClient client = SslFixOkHttpClient.INSTANCE.getClient(uri);
            Response response = client.newCall(request).execute();
            String cookies = response.header("Set-Cookie");

            // The cookie goes into the same map the caller passed in, or into a new one, so later
            // requests with this map carry it.
            if (cookies != null) {
                if (headers == null) {
                    headers = new HashMap<>();
                }
                headers.put("Cookie", cookies);
            }

            inputStream = response.body().byteStream();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed request or a bad address fails the parse, as a missing local file does.
            throw new IOException(ex);
        }
    }

    public List<HlsItem> parse(){
        return parseM3U();
    }

    public HlsPlaylist parseHlsPlaylist() throws IOException {

        createInputStream();
        HlsPlaylistParser playlistParser = new HlsPlaylistParser();
        return playlistParser.parse(Uri.parse(uri), inputStream);
    }

    private List<HlsItem> parseM3U8() {

        Log.i("HlsParser", "parseM3U8: " + uri);
        try {
            createInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            boolean isExtItem = false;
            isMaster = true;
            String extInfo = "", info;
            while ((info = bufferedReader.readLine()) != null) {

                if (info.trim().isEmpty())
                    continue;

                // Stream and media tags mark the playlist non-master and become the pending tag.
                // They fall through, but since they start with # they never become items
                // themselves.
                if (info.startsWith("#EXT-X-STREAM") || info.startsWith("#EXT-X-MEDIA")) {
                    isMaster = false;
                    extInfo = info;
                    isExtItem = true;
                } else if (info.startsWith("#EXT")) {
                    extInfo = info;
                    isExtItem = true;
                    continue;
                }

                // isExtItem is never cleared, so after the first tag every uri line becomes an
                // item. Here isMaster also stays false for the rest of the file once a stream tag
                // has appeared.
                if (isExtItem && !info.startsWith("#")) {

                    // c/256_1/256_p.m3u8
                    // hls/video2.mp4.m3u8

                    String url = UriUtil.resolve(uri, info);

                    HlsItem item;
                    if (isMaster)
                        item = new HlsMasterItem(uri, extInfo, url);
                    else
                        item = new HlsMediaItem(uri, extInfo, url);

                    items.add(item);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return items;
    }

    private List<HlsItem> parseM3U() {

        Log.i("HlsParser", "parseM3U: " + uri);
        try {
            createInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            boolean isExtItem = false;
            isMaster = true;
            String extInfo = "", info;
            while ((info = bufferedReader.readLine()) != null) {

                if (info.trim().isEmpty())
                    continue;

                // A line naming a chunklist or index file, unless it ends in .m3u, marks the next
                // item as media. For example, chunklist_w1.m3u8 sets it, and index.m3u does not.
                if (!info.endsWith(".m3u") && (info.contains("chunklist") || info.contains("index")))
                    isMaster = false;

                if (info.startsWith("#EXT-X-STREAM") || info.startsWith("#EXT-X-MEDIA")) {
                    isMaster = false;
                    extInfo = info;
                    isExtItem = true;
                } else if (info.startsWith("#EXTINF")) {
                    extInfo = info;
                    isExtItem = true;
                    continue;
                }

                if (isExtItem && !info.startsWith("#")) {

                    // c/256_1/256_p.m3u8
                    // hls/video2.mp4.m3u8

                    String url = UriUtil.resolve(uri, info);

                    HlsItem item;
                    if (isMaster)
                        item = new HlsMasterItem(uri, extInfo, url);
                    else
                        item = new HlsMediaItem(uri, extInfo, url);

                    items.add(item);
                    // each entry starts out as a master item again
                    isMaster = true;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e){}
        }
        return items;
    }

    String parseUrl(String url) {

        String lowerCaseUrl = url.toLowerCase();
        if (lowerCaseUrl.startsWith("http")) {
            return url;
        } else if (url.startsWith("/")) {

            try {
                // getHost excludes port number
                URI uri = new URI(this.uri);
                url = String.format("%s://%s%s", uri.getScheme(), uri.getHost(), url);
                String query = uri.getRawQuery();
                if (query != null && !query.isEmpty()) {
                    url += "?" + query;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return url;
        } else {
            return uri.substring(0, uri.lastIndexOf("/") + 1) + url;
        }
    }

    /***
     * check if url is hls from url or content type
     */
    public static boolean isM3U8(String url, String contentType){

        // True when the extension is m3u8 or m3u, or when the content type equals one of the
        // listed types; a null content type matches none.
        String  ext = MimeTypeMap.getFileExtensionFromUrl(url);
        return extensions.contains(ext) || contentTypes.contains(contentType);
    }

    public static boolean isIPTV(String url){
        String  ext = MimeTypeMap.getFileExtensionFromUrl(url);
        return "m3u".equals(ext);
    }
}
