// Stand-in for Connect SDK's AirPlayAuth (not served). A simulated Apple TV: it accepts a token
// once paired, and pairing takes the PIN it "shows", the system property "connectsdk.airplay.pin"
// (default 1234, also logged).
package com.connectsdk.service.airplay.auth;

import android.util.Log;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AirPlayAuth {
    static final Set<String> paired = ConcurrentHashMap.newKeySet();
    final String device, authToken;

    public AirPlayAuth(InetSocketAddress address, String authToken) {
        this.device = address.getHostString();
        this.authToken = authToken;
    }

    public static String generateNewAuthToken() { return UUID.randomUUID().toString(); }

    public Closeable authenticate() throws Exception {
        if (!paired.contains(device + authToken)) throw new Exception("AirPlay: not paired");
        return () -> { };
    }

    public void startPairing() {
        Log.i("AirPlayAuth", device + " shows PIN " + pin());
    }

    public void doPairing(String pin) throws Exception {
        if (!pin().equals(pin)) throw new Exception("AirPlay: wrong PIN");
        paired.add(device + authToken);
    }

    static String pin() { return System.getProperty("connectsdk.airplay.pin", "1234"); }
}
