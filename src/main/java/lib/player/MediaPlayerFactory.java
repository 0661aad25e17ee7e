/*
 * Picks the player implementation for one media item by testing, in order, for a YouTube link, a
 * gutenberg id, an active ConnectableManager connection and a speed-playback case for non-video
 * media; anything else gets ExoMediaPlayer.
 */
package lib.player;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;

import java.util.Map;

import lib.imedia.IMedia;
import lib.player.casting.ConnectSdkPlayer;
import lib.player.casting.ConnectableManager;
import lib.player.speedplayer.CustomMediaPlayer;
import lib.utils.ContentTypeResolver;

public class MediaPlayerFactory {

    public static MediaPlayerInterface createMediaPlayer(IMedia media,PlaylistSettings settings){

        if(media.link()!=null && media.link().contains("youtube.com"))
            return new YouTubePlayer();

        if (media.id().startsWith("http://gutenberg"))
            return new TextPlayer();

        if(ConnectableManager.INSTANCE.isConnected())
            return new ConnectSdkPlayer();

        if(!ContentTypeResolver.isVideo(media.type())) {
            long duration = media.duration();
            long pos = media.position();
            // Needs a speed other than 1.0 and either unknown length (duration and position both
            // 0) or more whole seconds left than 1 + speed. E.g. speed 1.5 with 5000 left gives 5
            // > 2.5, but 1500 left gives 1 by integer division and falls through to
            // ExoMediaPlayer.
            boolean useSpeedPlayer = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && settings.PlayBackSpeed != 1.0 && ((duration == 0 && pos == 0) || ((duration -pos)/1000) > (1 + settings.PlayBackSpeed));

            if(useSpeedPlayer)
                return new CustomMediaPlayer();
        }

        return  new ExoMediaPlayer();
    }

    /**
     * Any exception from discovery is swallowed and reported as not connected.
     */
    static boolean isConnectSdkConnected(){
        try{
           Map<String,ConnectableDevice> devs= DiscoveryManager.getInstance().getAllDevices();
           for (Map.Entry<String, ConnectableDevice> entry : devs.entrySet()) {
               if(entry.getValue().isConnected())
                   return true;
            }
        }catch (Exception ex){

        }
        return false;
    }
}
