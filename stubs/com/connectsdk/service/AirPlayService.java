// Stand-in for Connect SDK's com.connectsdk.service.AirPlayService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

public class AirPlayService extends DeviceService implements com.connectsdk.service.capability.MediaPlayer, com.connectsdk.service.capability.MediaControl {
    public AirPlayService() { super("AirPlay"); }
}
