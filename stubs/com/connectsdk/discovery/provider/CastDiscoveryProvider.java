// Stand-in for Connect SDK's CastDiscoveryProvider (not served): only named as a kind, see DiscoveryManager.
package com.connectsdk.discovery.provider;

public class CastDiscoveryProvider implements com.connectsdk.discovery.DiscoveryProvider { }
