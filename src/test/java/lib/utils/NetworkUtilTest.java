/*
 * Checks NetworkUtil against Robolectric's shadowed ConnectivityManager and WifiManager. The
 * active network is switched in turn to connected wifi, connected mobile, connecting wifi and
 * none, and the wifi and mobile checks are read after each switch. Finally a WifiInfo with a known
 * address is installed, and the formatted private IP is compared with the bytes given.
 */
package lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /**
     * Detailed state, subtype and availability are fixed, so only the type and the coarse state
     * change between cases.
     */
    static NetworkInfo network(int type, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, state);
    }

    @Test
    public void wifiAndMobileCountOnlyWhenThatNetworkIsConnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isWifiOn(context));
        assertFalse(NetworkUtil.isMobileOn(context));

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertFalse(NetworkUtil.isWifiOn(context));
        assertTrue(NetworkUtil.isMobileOn(context));

        // The detailed state is still CONNECTED, yet CONNECTING makes the wifi check false, so the
        // coarse state decides.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
        assertFalse(NetworkUtil.isWifiOn(context));

        // With no active network, both checks return false rather than throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isWifiOn(context) || NetworkUtil.isMobileOn(context));

        // The wifi address reads in network order, not WifiInfo's little-endian int.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        // Installed as the wifi manager's connection info, which getPrivateIpOnWifi reads; the
        // expected string keeps the four bytes in the order given.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.23", NetworkUtil.getPrivateIpOnWifi(context));
    }
}
