// Stand-in for Connect SDK's AirPlayHttpConnection (not served): only the shared pairing token.
package com.connectsdk.service.airplay;

public class AirPlayHttpConnection {
    public static String authToken;
}
