/*
 * Pauses playback during phone calls and resumes it afterwards. One static PhoneStateListener is
 * attached through TelephonyManager by registerPhoneStateListener and detached by
 * unregisterPhoneStateListener. When a call rings or goes off-hook while the Player is playing, it
 * pauses and records this in _playingInterupted. When the state returns to idle, it plays again
 * only if that flag is set. Exceptions from the telephony service or the Player are printed and
 * swallowed.
 */
package lib.player.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lib.player.Player;

public class PhoneState {

    /**
     * Set only when this listener paused playback itself, so a player the user paused is not
     * restarted when a call ends. Cleared before resuming.
     */
    private static boolean _playingInterupted;

    static PhoneStateListener _phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (Player.IsPlaying()) {
                        Player.pause();
                        _playingInterupted = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (_playingInterupted) {
                        _playingInterupted = false;
                        Player.Play();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // After ringing has already paused playback, IsPlaying is false here, so the
                    // flag stays true from the ringing step. Ringing, off-hook, then idle
                    // therefore resumes exactly once.
                    if (Player.IsPlaying()) {
                        Player.pause();
                        _playingInterupted = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static void registerPhoneStateListener(Context context) {
        try {
            // Register the listener with the telephony manager
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // Failures, such as a SecurityException when call-state access is not granted, are
                // caught and printed, leaving no listener attached.
                manager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterPhoneStateListener(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // LISTEN_NONE stops callbacks for this listener, but the static flag is not reset.
                // A pause recorded before unregistering can therefore still trigger Play on the
                // first idle callback after registering again.
                manager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
