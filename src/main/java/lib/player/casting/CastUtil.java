/*
 * Wraps ConnectSDK discovery for the casting player: setup, a device scan exposed as an RxJava
 * Observable, checks on which kind of device or service is present, and syncing local playback
 * with what a connected device is playing. initialize must run first, because it stores the
 * Context that the toasts and the Wi-Fi reset use and registers the discovery services. Connection
 * lookups walk DiscoveryManager's device map, so their results follow that map's current contents
 * and iteration order.
 */
package lib.player.casting;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import bolts.Task;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Map;

import lib.player.Player;
import lib.utils.ThreadUtil;
import lib.utils.Utils;

import rx.Observable;
import rx.Subscriber;

public class CastUtil {
    static final  String TAG = CastUtil.class.getSimpleName();
    /**
     * Set only by initialize and null until then.
     */
    static  Context _context;

    public static void initialize(Context context){
        _context = context;
        // Registers the services that DiscoveryUtil itself reports, so that list decides which
        // device types discovery can find.
        DiscoveryUtil.INSTANCE.initialize(context, null);
        DiscoveryUtil.INSTANCE.registerDevices(DiscoveryUtil.INSTANCE.getDeviceServices());
    }

    public static void setLoadMediaTimeout (int milliseconds){
        // Stored as a static on ConnectSdkPlayer, in milliseconds, so the value is shared rather
        // than set per call.
        ConnectSdkPlayer.loadMediaTimeout = milliseconds;
    }

    public static void resetWifi() {
        // Runs off the calling thread; any exception, such as a failing system service call, is
        // only logged, so the caller gets neither a result nor an error.
        Task.callInBackground(() -> {
            try {
                Utils.toast(_context, "restarting wifi...");
                WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
                Log.i(TAG, "resetWifi() " + e.getMessage());
            }
            return null;
        });
    }

    public static Observable<ConnectableDevice> scanConnectSdk(){
        // Nothing happens until subscription; each subscriber restarts discovery and gets its own
        // listener.
        return Observable.create(new Observable.OnSubscribe<ConnectableDevice>() {
                @Override
                public void call(Subscriber<? super ConnectableDevice> subscriber) {
                    // Discovery is stopped, given the new listener and started again on the main
                    // thread, in that order, so the listener is in place before start reports any
                    // devices.
                    ThreadUtil.runOnMain(() -> {
                        DiscoveryManager.getInstance().stop();
                        DiscoveryManagerListener discoveryManagerListener = new DiscoveryManagerListener() {
                            @Override
                            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                                Log.i(TAG, "onDeviceAdded " + device.getFriendlyName());
                                subscriber.onNext(device);
                            }

                            @Override
                            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                                Log.i(TAG, "onDeviceUpdated " + device.getFriendlyName());
                                // Updates are emitted as well as additions, so one device can
                                // reach the subscriber several times during a scan.
                                subscriber.onNext(device);
                            }

                            @Override
                            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                                Log.i(TAG, "onDeviceRemoved " + device.getFriendlyName());
                            }

                            @Override
                            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                                Log.i(TAG, "onDiscoveryFailed " + error);
                            }
                        };

                        DiscoveryManager.getInstance().addListener(discoveryManagerListener);
                        DiscoveryManager.getInstance().start();
                        // After 60 seconds the listener is removed and this subscriber gets no
                        // more devices; discovery itself is not stopped here.
                        Task.delay(60 * 1000).continueWith((t) -> {
                            DiscoveryManager.getInstance().removeListener(discoveryManagerListener);
                            return null;
                        });
                        Log.i(TAG, "scanConnectSdk");
                    });
                }
        });
    }


    /**
     * Pulls the remote media URL into the local Player. It finds the first connected device and
     * asks for its play state, and only for Playing, Buffering or Unknown does it ask for media
     * info and pass that URL to Player.SyncCurrentMedia. A device lacking MediaControl or
     * MediaPlayer, or a query that fails, leaves local playback as it is.
     */
    public static void syncIfCasting () {
        try {
                ConnectableDevice connectableDevice = getConnectedDevice();
            if (connectableDevice != null) {
                MediaControl mediaControl = connectableDevice.getCapability(MediaControl.class);
                if (mediaControl != null)
                    mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus object) {
                            if (object.equals(MediaControl.PlayStateStatus.Playing) || object.equals(MediaControl.PlayStateStatus.Unknown) || object.equals(MediaControl.PlayStateStatus.Buffering)) {
                                MediaPlayer mediaPlayer = connectableDevice.getCapability(MediaPlayer.class);
                                if (mediaPlayer != null) {
                                    mediaPlayer.getMediaInfo(new MediaPlayer.MediaInfoListener() {
                                        @Override
                                        public void onSuccess(MediaInfo object) {
                                            // The toast goes through runOnUI because it is raised
                                            // inside a ConnectSDK listener callback.
                                            Util.runOnUI(() -> {
                                                Utils.toast(_context, "syncing...");
                                            });
                                            Player.SyncCurrentMedia(object.getUrl());
                                        }

                                        @Override
                                        public void onError(ServiceCommandError error) {

                                        }
                                    });
                                }
                            }
                        }
                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
            }
        } catch (Exception ex){
            // Reports through Player.Context rather than the Context stored by initialize.
            Utils.toast(Player.Context, "syncIfCasting: " + ex.getMessage());
        }
    }

    /**
     * True only when some key of DiscoveryManager's device map equals the device's IP address and
     * one of the device's own services is a CastService.
     */
    public static boolean hasChromeCastService(ConnectableDevice connectableDevice) {
        if (connectableDevice != null && connectableDevice.getServices() != null){
            for(Map.Entry<String, ConnectableDevice> entry : DiscoveryManager.getInstance().getAllDevices().entrySet())
                if (entry.getKey().equals(connectableDevice.getIpAddress())){
                    for (DeviceService service : connectableDevice.getServices()) {
                        if (service instanceof CastService) return true;
                    }
                }
        }
        return false;
    }

    /**
     * Same IP-key check as hasChromeCastService, but looking for a RokuService.
     */
    public static boolean hasRokuService(ConnectableDevice connectableDevice) {
        if (connectableDevice != null && connectableDevice.getServices() != null){
            for(Map.Entry<String, ConnectableDevice> entry : DiscoveryManager.getInstance().getAllDevices().entrySet())
                if (entry.getKey().equals(connectableDevice.getIpAddress())){
                    for (DeviceService service : connectableDevice.getServices()) {
                        if (service instanceof RokuService) return true;
                    }
                }
        }
        return false;
    }

    /**
     * Unlike the two checks above, this does not require the device's address to appear in
     * DiscoveryManager's map.
     */
    public static boolean hasDLNAService(ConnectableDevice connectableDevice) {
        if (connectableDevice != null && connectableDevice.getServices() != null){
            for (DeviceService service : connectableDevice.getServices()) {
                if (service instanceof DLNAService) return true;
            }
        }
        return false;
    }

    /**
     * Name-based and case-insensitive: true if the model contains "chrome" or "eureka", or the
     * friendly name contains "chrome"; for example, the friendly name "Living Room Chromecast"
     * lowercases to contain "chrome" and gives true.
     */
    public static boolean isChromeCast(ConnectableDevice connectableDevice) {
        if(connectableDevice == null) return false;

        String model = connectableDevice.getModelName();
        if (model != null && (model.toLowerCase().contains("chrome") || model.toLowerCase().contains("eureka"))) return true;

        String fn = connectableDevice.getFriendlyName();
        if(fn != null && fn.toLowerCase().contains("chrome")) return true;

        return false;
    }

    /**
     * Same name test as isChromeCast, checking for "roku" in both the model and the friendly name.
     */
    public static boolean isRoku(ConnectableDevice connectableDevice) {
        if(connectableDevice == null) return false;

        String model = connectableDevice.getModelName();
        if (model != null && (model.toLowerCase().contains("roku"))) return true;

        String fn = connectableDevice.getFriendlyName();
        if(fn != null && fn.toLowerCase().contains("roku")) return true;

        return false;
    }

    /**
     * Returns the first connected device in the map's iteration order and logs every device
     * visited up to it; returns null when none is connected.
     */
    static ConnectableDevice getConnectedDevice(){
        for(Map.Entry<String, ConnectableDevice> entry : DiscoveryManager.getInstance().getAllDevices().entrySet()) {
            Log.i(TAG, String.format("getConnectedDevice: %s %s %s", entry.getValue().getFriendlyName(), entry.getKey(), entry.getValue().isConnected()));
            if (entry.getValue().isConnected()) return entry.getValue();
        }

        return null;
    }

    public static boolean isConnected(ConnectableDevice connectableDevice) {
        // Matches by IP address rather than object identity, so a different instance with the same
        // address counts as connected; the argument must be non-null because it is read for
        // logging first.
        Log.i(TAG, "isConnected(ConnectableDevice connectableDevice)" + connectableDevice.getFriendlyName() + connectableDevice.getIpAddress());

        for(Map.Entry<String, ConnectableDevice> entry : DiscoveryManager.getInstance().getAllDevices().entrySet()) {
            if (entry.getValue().isConnected() && entry.getValue().getIpAddress().equals(connectableDevice.getIpAddress())) return true;
        }
        return false;
    }

}
