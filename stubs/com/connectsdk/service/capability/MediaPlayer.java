// Stand-in for Connect SDK's MediaPlayer capability (not served); the simulated devices implement
// it in DeviceService.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Three calls only; Connect SDK's MediaPlayer also has closeMedia and more overloads.
 */
public interface MediaPlayer {
    String Any = "MediaPlayer.Any";

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);
    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);
    void getMediaInfo(MediaInfoListener listener);

    class MediaLaunchObject {
        public MediaControl mediaControl;

        public MediaLaunchObject(MediaControl mediaControl) { this.mediaControl = mediaControl; }
    }

    interface LaunchListener extends ResponseListener<MediaLaunchObject> { }
    interface MediaInfoListener extends ResponseListener<MediaInfo> { }
}
