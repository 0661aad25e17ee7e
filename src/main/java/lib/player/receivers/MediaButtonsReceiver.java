/*
 * Maps hardware media-button broadcasts to static Player calls. ButtonsReceiver shows each
 * received action as a toast and ignores intents that are not ACTION_MEDIA_BUTTON or that carry no
 * KeyEvent. It acts only on the first key-down of a press, so repeats from a held key and the
 * key-up do not send a second command. Stop, play and pause map directly. Next and previous share
 * handlers with fast-forward and rewind. Play/pause and the headset hook toggle on the current
 * playing state.
 */
package lib.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import lib.player.Player;
import lib.utils.Utils;

public class MediaButtonsReceiver {

    public static class ButtonsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            Utils.toast(context, intentAction);
            // These early returns skip abortBroadcast, so unrelated or malformed intents are not
            // stopped.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            int keycode = event.getKeyCode();
            int action = event.getAction();

            // Handle key press (key down), not release (key up).
            if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Player.Stop();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    // Next and fast-forward both call Player.Forward. Previous and rewind both
                    // call Player.Rewind.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Player.Forward();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Player.Rewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Player.Play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Player.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // Toggles on the player's current state. The case has no break and falls
                        // into default, which only breaks.
                        if (Player.IsPlaying())
                            Player.pause();
                        else
                            Player.Play();

                    default:
                        break;
                }
            }

            // Reached for every media-button intent with a key event, including key-up and repeat
            // events that ran no command. Lower-priority receivers of an ordered broadcast
            // therefore never see the button.
            this.abortBroadcast();
        }
    }
}
