// Stand-in for Connect SDK's com.connectsdk.service.NetcastTVService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

public class NetcastTVService extends DeviceService implements com.connectsdk.service.capability.MediaPlayer, com.connectsdk.service.capability.MediaControl, com.connectsdk.service.capability.VolumeControl {
    public NetcastTVService() { super("Netcast TV"); }
}
