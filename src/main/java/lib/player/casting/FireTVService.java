package lib.player.casting;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;

/**
 * Amazon Fire TV receiver, found by FireTVDiscoveryProvider. Connectable.isFireTV() knows it by
 * the service name "FireTV"; it plays media and images but has no volume control.
 */
public class FireTVService extends DeviceService implements MediaPlayer, MediaControl {
    public FireTVService() {
        super("FireTV");
    }
}
