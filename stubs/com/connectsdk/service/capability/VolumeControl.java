// Stand-in for Connect SDK's VolumeControl capability (not served). Volume runs from 0 to 1.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl {
    String Any = "VolumeControl.Any";

    void volumeUp(ResponseListener<Object> listener);
    void volumeDown(ResponseListener<Object> listener);
    void subscribeVolume(VolumeListener listener);

    interface VolumeListener extends ResponseListener<Float> { }
}
