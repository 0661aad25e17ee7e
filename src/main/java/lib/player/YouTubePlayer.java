/*
 * When no cast device is connected, sends the media link to an external app through ACTION_VIEW;
 * otherwise prepares it for casting through the base player.
 */
package lib.player;

import android.content.Intent;
import android.net.Uri;

import lib.player.casting.ConnectSdkPlayer;
import lib.player.casting.ConnectableManager;

public class YouTubePlayer extends ConnectSdkPlayer {
    @Override
    public void startPrepare() {

        if (!ConnectableManager.INSTANCE.isConnected()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media.link()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Player.Context.startActivity(intent);

        } else {
            super.startPrepare();
        }
    }
}
