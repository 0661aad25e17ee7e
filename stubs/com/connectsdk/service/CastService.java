// Stand-in for Connect SDK's com.connectsdk.service.CastService (not served): a simulated receiver, see DeviceService.
package com.connectsdk.service;

import bolts.Task;
import com.connectsdk.core.SubtitleInfo;

public class CastService extends DeviceService implements com.connectsdk.service.capability.MediaPlayer, com.connectsdk.service.capability.MediaControl, com.connectsdk.service.capability.VolumeControl {
    public CastService() { super("Chromecast"); }

    /** Fork-only: shows the subtitle with the loaded media; false when nothing is loaded. */
    public Task<Boolean> setSubtitle(SubtitleInfo subtitleInfo) {
        subtitle = subtitleInfo;
        return Task.forResult(media != null);
    }
}
