// Stand-in for Connect SDK's SSDPDiscoveryProvider (not served): only named as a kind, see DiscoveryManager.
package com.connectsdk.discovery.provider;

public class SSDPDiscoveryProvider implements com.connectsdk.discovery.DiscoveryProvider { }
