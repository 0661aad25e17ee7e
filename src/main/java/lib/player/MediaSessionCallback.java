/*
 * Turns media-button key intents into static Player calls: stop, play, pause, a play/pause toggle,
 * and Forward or Rewind for the next, previous, fast-forward and rewind keys.
 */
package lib.player;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class MediaSessionCallback extends MediaSessionCompat.Callback {

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

        if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
            KeyEvent event = mediaButtonEvent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A media-button intent with no KeyEvent extra, like an intent of any other action,
            // gets only the default handling.
            if (event == null)
                return super.onMediaButtonEvent(mediaButtonEvent);

            int keycode = event.getKeyCode();
            int action = event.getAction();
            // Acts only on the first key-down, so key-up events and the repeats of a held key
            // trigger nothing.
            if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Player.Stop();
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The headset hook and play/pause keys toggle on the live state, pausing
                        // when playing and playing otherwise.
                        if(Player.IsPlaying()){
                            Player.pause();
                        }
                        else{
                            Player.Play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Player.Play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Player.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Player.Forward();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Player.Rewind();
                        break;
                    // The rewind and fast-forward keys map to Rewind and Forward, the same as
                    // previous and next.
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Player.Rewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Player.Forward();
                        break;
                }
            }
        }

        // Reached for every intent, so the base MediaSessionCompat.Callback sees the event even
        // after it was handled here, and its return value is passed on.
        return super.onMediaButtonEvent(mediaButtonEvent);
    }
}
