package lib.player;

import android.util.Log;

import bolts.Task;

import java.util.Calendar;

import lib.httpserver.HttpServer;
import lib.httpserver.LocalServer;
import lib.httpserver.Server;
import lib.imedia.IMedia;
import lib.player.casting.ConnectableManager;
import lib.player.events.StreamingByPhoneEvent;
import lib.utils.NetworkUtil;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class HttpServerUtil {

    final static String TAG = HttpServerUtil.class.getSimpleName();

    public static int newLocalServerPort;
    /**
     * 1024 * 64 = 65536 bytes.
     */
    public static int localServerBufferMax = 1024 * 64;

    static HttpServer _httpserver;

    static long startedAt;

    public static void start(IMedia media) {

        if (media == null) {
            return;
        }

        Server.Companion.start(newLocalServerPort);

        try {

            // Non-image media played away from the local device triggers StreamingByPhoneEvent
            // after a 5000 ms delay.
            if (!media.isImage() && !ConnectableManager.INSTANCE.isOnLocal()) {
                Task.delay(5000).continueWith(task1 -> {
                    EventBus.getDefault().post(new StreamingByPhoneEvent());
                    return null;
                });
            }

        } catch (Exception ex) {

            Utils.toast(Player.Context, "could not start httpserver: " + ex.getMessage());
        }
    }

    /**
     * True when the same media id is asked for within 500 ms of the last start. For example, a
     * start at t is followed by a throttled request at t+300, while t+600 records a new start. The
     * timestamp is only updated when not throttled.
     */
    static boolean throttle(IMedia media) {

        long now = Calendar.getInstance().getTimeInMillis();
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

            // Any previous instance is stopped first so the fixed port 30158 is free to bind
            // again.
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

        return url;
    }
}
