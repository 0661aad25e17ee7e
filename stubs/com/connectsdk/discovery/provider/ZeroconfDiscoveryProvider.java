// Stand-in for Connect SDK's ZeroconfDiscoveryProvider (not served): only named as a kind, see DiscoveryManager.
package com.connectsdk.discovery.provider;

public class ZeroconfDiscoveryProvider implements com.connectsdk.discovery.DiscoveryProvider { }
