// Stand-in for Connect SDK's com.connectsdk.service.RokuService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

public class RokuService extends DeviceService implements com.connectsdk.service.capability.MediaPlayer, com.connectsdk.service.capability.MediaControl {
    public RokuService() { super("Roku"); }
}
