// Stand-in for Connect SDK's com.connectsdk.service.DIALService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

public class DIALService extends DeviceService {
    public DIALService() { super("DIAL"); }
}
