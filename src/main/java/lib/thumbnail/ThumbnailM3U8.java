/*
 * Makes a thumbnail for an HLS playlist URL. The playlist is parsed leniently, and for a master
 * playlist its first variant is followed. The first segment of the media playlist is checked with
 * ContentTypeRequester and, if it is a video, a frame is taken with Thumbnail.retrieveVideoFrame.
 * The steps are chained with Bolts tasks. getBitmap's task completes with null when a step finds
 * nothing usable, and fails when fetching or parsing the playlists throws. parseTS and parseM3U8
 * pull a file name out of text with a regular expression.
 */
package lib.thumbnail;

import android.graphics.Bitmap;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.mediafinder.ContentTypeRequester;

public class ThumbnailM3U8 {
    final static String TAG = ThumbnailM3U8.class.getSimpleName();

    public static Task<Bitmap> getBitmap(String url) {
        Log.i(TAG, "getBitmap: " + url);
        final TaskCompletionSource<Bitmap> tcs = new TaskCompletionSource<>();
        // Network reads and parsing run on a background thread, and the result reaches the caller
        // through tcs instead of this task's return value.
        Task.callInBackground(()->{
            try {
                InputStream inputStream = new URL(url).openStream();
                PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
                Playlist playlist = parser.parse();

                if (playlist.hasMasterPlaylist()) {
                    MasterPlaylist masterPlaylist = playlist.getMasterPlaylist();
                    if (masterPlaylist.getPlaylists().size() > 0) {
                        // The first listed variant is used whatever its bandwidth or resolution.
                        PlaylistData subplaylist = masterPlaylist.getPlaylists().get(0);

                        // A relative variant URI is resolved against the master playlist's URL.
                        String subUrl = new URL(new URL(url), subplaylist.getUri()).toString();
                        inputStream = new URL(subUrl).openStream();
                        parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
                        Playlist sub = parser.parse();

                        if (sub.hasMediaPlaylist()) {
                            // subUrl is passed as the base so that segment URIs relative to the
                            // variant playlist resolve against it, not against the master.
                            getBitmapWithMediaPlaylist(subUrl, sub.getMediaPlaylist()).continueWith(task -> {
                                tcs.setResult(task.getResult());
                                return null;
                            });
                        } else {
                            tcs.setResult(null);
                        }
                    } else {
                        // No variant, like a variant that is no media playlist, yields a null bitmap.
                        tcs.setResult(null);
                    }
                } else if (playlist.hasMediaPlaylist()) {
                    // A plain media playlist is probed directly against its own URL.
                    getBitmapWithMediaPlaylist(url, playlist.getMediaPlaylist()).continueWith(task -> {
                        tcs.setResult(task.getResult());
                        return null;
                    });
                } else{
                    // Content that is neither a master playlist nor a media playlist gives a null
                    // bitmap.
                    tcs.setResult(null);
                }
            } catch (Exception e) {
                // Exceptions from opening the URLs or parsing end up here and make the returned
                // task fail.
                tcs.setError(e);
                e.printStackTrace();
            }
            return null;
        });
        return tcs.getTask();
    }

    /**
     * Only the first track is probed. A track whose content type is not video, or no track, yields
     * null.
     */
    static Task<Bitmap> getBitmapWithMediaPlaylist(String playlistUrl, MediaPlaylist mediaPlaylist){
        final TaskCompletionSource<Bitmap> tcs = new TaskCompletionSource<>();
        List<TrackData> dataList = mediaPlaylist.getTracks();
        if(dataList.size() > 0){
            // Relative track URIs are joined to the playlist's directory by getFullPath.
            String path = getFullPath(playlistUrl, dataList.get(0).getUri());
            ContentTypeRequester.isVideo(path).continueWith(isVideoTask->{
                // The check result is unboxed from a Boolean, and only true goes on to frame
                // grabbing.
                if(isVideoTask.getResult()){
                    Thumbnail.retrieveVideoFrame(path).continueWith(bitmapTask->{
                        tcs.setResult(bitmapTask.getResult());
                        return null;
                    });
                } else {
                    tcs.setResult(null);
                }
                return null;
            });
        } else {
            tcs.setResult(null);
        }
        return  tcs.getTask();
    }

    static String getFullPath(String basePath, String tsPath) {
        if (tsPath.startsWith("http")) return tsPath;
        return getBaseUrl(basePath) + tsPath;
    }

    static String getBaseUrl(String urlPath) {
        // The slash is kept by adding 1 to its index. With no slash at all, lastIndexOf gives -1,
        // so the substring is empty.
        return urlPath.substring(0, urlPath.lastIndexOf("/") + 1);
    }

    static String parseTS(String dataTrack) {
        // Matches one or more word characters or hyphens followed by ".ts" and returns the first
        // match. For example, "path/seg-01.ts?x=1" gives "seg-01.ts", and no match gives null.
        Pattern pattern = Pattern.compile("[\\w_-]+\\.ts");
        Matcher matcher = pattern.matcher(dataTrack);
        if (matcher.find()) return matcher.toMatchResult().group(0);
        return null;
    }

    static String parseM3U8(String dataTrack) {
        // Works like parseTS but for the ".m3u8" suffix. For example, "a/index_2.m3u8" gives
        // "index_2.m3u8".
        Pattern pattern = Pattern.compile("[\\w_-]+\\.m3u8");
        Matcher matcher = pattern.matcher(dataTrack);
        if (matcher.find()) return matcher.toMatchResult().group(0);
        return null;
    }
}
