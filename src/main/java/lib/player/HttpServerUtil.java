/*
 * Serves media to cast devices through the app's local HTTP server and remembers the url each
 * media is reachable at. start makes sure the server runs on a port chosen once, then registers
 * the media and records its phone url. getPlayUrl later returns that url in place of the media's
 * own uri. A separate subtitle server is replaced on each startSubtitleServer call.
 */
package lib.player;

import android.util.Log;

import bolts.Task;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lib.httpserver.HttpServer;
import lib.httpserver.LocalServer;
import lib.httpserver.PortFinder;
import lib.httpserver.Server;
import lib.httpserver.ServerRequestManager;
import lib.imedia.IMedia;
import lib.player.casting.ConnectableManager;
import lib.player.events.StreamingByPhoneEvent;
import lib.utils.NetworkUtil;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class HttpServerUtil {

    final static String TAG = HttpServerUtil.class.getSimpleName();

    public static int newLocalServerPort;
    public static int localServerBufferMax = 1024 * 64;

    static HttpServer _httpserver;

    static long startedAt;

    /**
     * One url per media id; registering the same id again replaces it.
     */
    static Map<String, String> phoneUrls = new ConcurrentHashMap<>();

    public static void start(IMedia media) {

        if (media == null) {
            return;
        }

        // The port is looked up only while it is still 0, so every later start reuses the first
        // port found.
        if (newLocalServerPort == 0)
            newLocalServerPort = PortFinder.INSTANCE.findPort(LocalServer._port, 100);
        Server.Companion.start(newLocalServerPort);

        try {
            register(media);

            // Five seconds after serving a non-image while the connectable manager isn't on local,
            // a StreamingByPhoneEvent is posted on the default EventBus.
            if (!media.isImage() && !ConnectableManager.INSTANCE.isOnLocal()) {
                Task.delay(5000).continueWith(task -> {
                    EventBus.getDefault().post(new StreamingByPhoneEvent());
                    return null;
                });
            }

        } catch (Exception ex) {

            Utils.toast(Player.Context, "could not start httpserver: " + ex.getMessage());
        }
    }

    /**
     * Registers the media for the handlers (ServerRequestManager) and keeps the phone URL that a
     * device is given for it: /file- for a local path, else /hls- or /url-, with the map's key.
     */
    static void register(IMedia media) {
        Map<String, Object> info = new HashMap<>();
        info.put("media", media);
        info.put("file", media.getPlayUri());
        info.put("src", media.getPlayUri());
        if (media.isAes()) info.put("decryptAes", true);
        int key = ServerRequestManager.INSTANCE.createMap(media.id(), info);
        String route = media.getPlayUri().startsWith("/") ? "/file-" : media.isHls() ? "/hls-" : "/url-";
        phoneUrls.put(media.id(), getHostingUrl(newLocalServerPort) + route + key);
    }

    /**
     * The phone URL of a media that start() serves, else the media's own play uri.
     */
    public static String getPlayUrl(IMedia media) {
        String url = phoneUrls.get(media.id());
        return url != null ? url : media.getPlayUri();
    }

    static boolean throttle(IMedia media) {

        long now = Calendar.getInstance().getTimeInMillis();
        // A repeat call for the media LocalServer already holds, within 500 ms of the last
        // accepted call, is throttled. A call accepted at 10000 and repeated at 10300 returns
        // true, and startedAt stays at 10000.
        if (LocalServer._media != null && startedAt + 500 > now
                && LocalServer._media.id().equals(media.id())) {

            Log.i(TAG, "throttling: " + media.id());
            return true;
        }

        startedAt = now;
        return false;
    }

    public static void startSubtitleServer() {
        try {

            // Any running subtitle server is closed and stopped first, so it is replaced rather
            // than duplicated on port 30158.
            if (_httpserver != null) {
                _httpserver.closeAllConnections();
                _httpserver.stop();
                _httpserver = null;
            }

            _httpserver = new HttpServer(Player.Context, NetworkUtil.getPrivateIpOnWifi(Player.Context), 30158);
        } catch (Exception ex) {
            Utils.toast(Player.Context, "could not start subtitle server: " + ex.getMessage());
        }
    }

    public static String getHostingUrl(int port) {

        String url = null;
        try {
            url = String.format("http://%s:%s"
                    , NetworkUtil.getPrivateIpOnWifi(Player.Context)
                    , port
            );
        } catch (Exception ex) {
            Log.e(TAG, "getHostingUrl: " + ex.getMessage());
        }

        // null when looking up the Wi-Fi address or formatting the url throws.
        return url;
    }
}
