/*
 * Resolves links through the resolver MediaResolverFactory picks and checks the media items that
 * come out. Every HTTP request goes to a MediaServer on this machine, including those the YouTube
 * and Vimeo extractors make. The server starts once for the class on a free port. Its base address
 * is shared through static fields, so each test builds its URLs from base. resolve and failure
 * both collect a resolver's whole stream into one list and wait at most ten seconds for it:
 * resolve returns the items, failure returns the error. The last test drives HlsParser directly,
 * against the same server and against temporary files.
 */
package lib.mediafinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import at.huber.youtubeExtractor.YouTubeExtractor;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import lib.imedia.IMedia;
import lib.mediafinder.hls.HlsMasterItem;
import lib.mediafinder.hls.HlsParser;
import lib.player.MediaBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.MediaServer;
import vimeoextractor.VimeoExtractor;

/** Links turned into media by the resolver the factory picks, against the media server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaResolverFactoryTest {
    static MediaServer server;
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MediaServer("stubs/servers/data/media.json");
        // Port 0 lets the system choose a free port, which port() then reports for base.
        server.start(0);
        base = "http://127.0.0.1:" + server.port() + "/";
        // The extractors read these static addresses, so pointing them at base keeps their lookups
        // for the YouTube and Vimeo links below on the local server; stopServer does not set them
        // back.
        YouTubeExtractor.serverUrl = base + "youtube/";
        VimeoExtractor.serverUrl = base + "vimeo/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static List<IMedia> resolve(String url, String link, Map<String, String> headers) {
        IMediaResolver resolver = MediaResolverFactory.INSTANCE.create(url, link, headers);
        // toList gathers every item the stream emits into one list, and toBlocking().first() waits
        // for that list; a stream that errors or runs past ten seconds throws here instead.
        return resolver.resolve(url, null, MediaBase.class).toList().timeout(10, TimeUnit.SECONDS).toBlocking().first();
    }

    /** What the resolver's stream failed with (null if it finished). */
    static Throwable failure(IMediaResolver resolver, String url) {
        try {
            resolver.resolve(url, null, MediaBase.class).toList().timeout(10, TimeUnit.SECONDS).toBlocking().first();
            return null;
        } catch (RuntimeException e) {
            // A checked error such as IOException reaches this catch wrapped in a RuntimeException
            // by the blocking call, so its cause is returned; an error with no cause is returned
            // as it is.
            return e.getCause() != null ? e.getCause() : e;
        }
    }

    static List<String> ids(List<IMedia> medias) {
        List<String> ids = new ArrayList<>();
        // Each item reads as id, type and description joined by spaces, so a missing description
        // shows as the word null, as in the mp4 case below.
        for (IMedia m : medias) ids.add(m.id() + " " + m.type() + " " + m.description());
        return ids;
    }

    @Test
    public void linksBecomeMedia() {
        Map<String, String> headers = Collections.singletonMap("Referer", base);
        List<IMedia> hls = resolve(base + "hls/harbour.m3u8", null, headers);
        // A master playlist yields the master item first, then one item per variant in playlist
        // order, each described by its resolution, such as 1280x720.
        assertEquals(List.of(base + "hls/harbour.m3u8 application/x-mpegURL " + M3U8MediaResolver.MASTER_DESCRIPTION,
                base + "hls/harbour/720.m3u8 application/x-mpegURL 1280x720",
                base + "hls/harbour/360.m3u8 application/x-mpegURL 640x360"), ids(hls));
        // The Referer header passed in is carried on to the variant items.
        assertEquals(headers, hls.get(1).headers());
        assertEquals(List.of(base + "hls/harbour/720.m3u8 application/x-mpegURL media playlist"),
                ids(resolve(base + "hls/harbour/720.m3u8", null, null)));

        assertEquals(List.of(base + "video/clip.mp4 video/mp4 null"), ids(resolve(base + "video/clip.mp4", null, null)));

        // by Content-Type, as the app's media class (Chapter): a video is media, an image is not
        List<IMedia> basic = resolve(base + "video/stream", null, headers);
        assertEquals(1, basic.size());
        assertEquals(base + "video/stream", basic.get(0).id());
        // The image address yields an empty list, not an error.
        assertEquals(0, resolve(base + "thumb/cover", null, null).size());

        // YouTube's formats 22 then 18, as the app's media class (Chapter) keeps them
        String watch = "https://www.youtube.com/watch?v=lampKeeper1";
        // For YouTube the watch URL is passed both as url and as link.
        List<IMedia> yt = resolve(watch, watch, null);
        assertEquals(2, yt.size());
        assertEquals(base + "video/youtube/lampKeeper1/22.mp4", yt.get(0).id());
        assertEquals(base + "video/youtube/lampKeeper1/18.mp4", yt.get(1).id());

        List<IMedia> vimeo = resolve("https://vimeo.com/channels/staff/123456", "https://vimeo.com/channels/staff/123456", null);
        assertEquals(List.of(base + "video/vimeo/123456/1080p.mp4 video/mp4 1080p", base + "video/vimeo/123456/540p.mp4 video/mp4 540p"), ids(vimeo));
        // The thumbnail address also comes from the local server.
        assertEquals(base + "thumb/vimeo/123456/1080p.png", vimeo.get(0).thumbnail());
    }

    @Test
    public void streamsEndWhenThereIsNothingToResolve() {
        // a playlist the site doesn't have, and a chunk link without an id, fail their streams
        String missing = base + "hls/lighthouse.m3u8";
        // The factory still hands back a resolver for the missing playlist; the IOException only
        // comes once its stream runs.
        assertTrue(failure(MediaResolverFactory.INSTANCE.create(missing, null, null), missing) instanceof IOException);
        assertTrue(failure(new ChunkLinkMediaResolver(), "embed/lighthouse") instanceof IOException);
        // a link the extractor has nothing for completes empty
        assertEquals(List.of(), new GoogleMediaResolver<>(MediaBase.class).resolve("about:blank", null, MediaBase.class)
                .toList().timeout(10, TimeUnit.SECONDS).toBlocking().first());
    }

    @Test
    public void hlsParserReadsVariantsAndRefusesMalformedPlaylists() throws Exception {
        // parseHlsPlaylist returns ExoPlayer's playlist type; here it is a master playlist whose
        // variants keep the file's order.
        HlsMasterPlaylist master = (HlsMasterPlaylist) new HlsParser(base + "hls/harbour.m3u8", null).parseHlsPlaylist();
        assertEquals(2, master.variants.size());
        assertEquals(2400000, master.variants.get(0).format.bitrate);
        assertEquals(360, master.variants.get(1).format.height);

        File bad = File.createTempFile("bad", ".m3u8");
        // The body has a variant tag but no #EXTM3U header line.
        Files.write(bad.toPath(), "#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n".getBytes());
        try {
            new HlsParser(bad.getAbsolutePath(), null).parseHlsPlaylist();
            fail("parsed a playlist without #EXTM3U");
        } catch (ParserException expected) {
        } finally {
            // The temp file is deleted whether or not parsing threw.
            bad.delete();
        }

        // an address it can't fetch reads as no items
        assertEquals(0, new HlsParser("hls/harbour.m3u8", null).parse().size());
        // an IPTV list: a channel's logo stops where its quotes close, before the next attribute
        File iptv = File.createTempFile("iptv", ".m3u");
        Files.write(iptv.toPath(), "#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://tv/harbour.png\" group-title=\"News\",Harbour TV\nhttp://tv/harbour.m3u8\n".getBytes());
        // The single EXTINF line gives one channel, taken as the first item parse returns.
        HlsMasterItem channel = (HlsMasterItem) new HlsParser(iptv.getAbsolutePath(), null).parse().get(0);
        iptv.delete();
        assertEquals("http://tv/harbour.png", channel.getLogo());
    }
}
