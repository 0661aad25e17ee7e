// Stand-in for Connect SDK's DiscoveryProvider (not served): only named as a kind, no network search.
package com.connectsdk.discovery;

public interface DiscoveryProvider { }
