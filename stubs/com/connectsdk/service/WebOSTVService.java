// Stand-in for Connect SDK's com.connectsdk.service.WebOSTVService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

public class WebOSTVService extends DeviceService implements com.connectsdk.service.capability.MediaPlayer, com.connectsdk.service.capability.MediaControl, com.connectsdk.service.capability.VolumeControl {
    public WebOSTVService() { super("webOS TV"); }
}
