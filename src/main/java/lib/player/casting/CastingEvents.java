/*
 * Holds two app-wide event streams for casting: text status messages, and play outcomes that carry
 * the media, the device and a success flag.
 */
package lib.player.casting;

import com.connectsdk.device.ConnectableDevice;

import io.reactivex.processors.PublishProcessor;

import lib.imedia.IMedia;

public class CastingEvents {
    //Receives play status messages
    public final static PublishProcessor<String> OnPlayMessages = PublishProcessor.create();
    /**
     * PublishProcessor keeps no history, so each PlayResult reaches only the subscribers present
     * when it is emitted.
     */
    public final static PublishProcessor<PlayResult> OnPlay = PublishProcessor.create();

    public static class PlayResult {
        public boolean success;
        public IMedia media;
        public ConnectableDevice device;

        public PlayResult(IMedia media, ConnectableDevice device, boolean success){
            this.media = media;
            this.device = device;
            this.success = success;
        }
    }
}
