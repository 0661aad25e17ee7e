// Stand-in for Connect SDK's com.connectsdk.service.DLNAService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

public class DLNAService extends DeviceService implements com.connectsdk.service.capability.MediaPlayer, com.connectsdk.service.capability.MediaControl, com.connectsdk.service.capability.VolumeControl {
    public DLNAService() { super("DLNA"); }
}
