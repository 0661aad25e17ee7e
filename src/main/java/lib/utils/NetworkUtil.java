/*
 * Reads connectivity and Wi-Fi state from the system services. The Wi-Fi and mobile checks both go
 * through isConnected, which looks only at the active network. The IP text is built from the Wi-Fi
 * connection info.
 */
package lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class NetworkUtil {

    public static boolean isWifiOn(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileOn(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns false when the service is missing, there is no active network, it is not connected,
     * or its type differs from the one asked for. For example, asking for the mobile type while
     * Wi-Fi is the active network gives false.
     */
    static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The wifi address as dotted text ("0.0.0.0" when wifi has none).
     */
    public static String getPrivateIpOnWifi(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        // WifiInfo holds the address little-endian.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
