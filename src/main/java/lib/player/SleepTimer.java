/*
 * Counts down a sleep timer in whole minutes by registering one shared instance for the system's
 * once-a-minute time-tick broadcast. Each tick decrements Minutes and publishes the remaining
 * count on TickEvents. When the count reaches zero, the timer clears itself and stops the player.
 */
package lib.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.subjects.PublishSubject;

public class SleepTimer extends BroadcastReceiver
{
    public static PublishSubject<Integer> TickEvents = PublishSubject.create();
    static SleepTimer _instance;
    static Context _context;
    public static int Minutes = 0;

    public static SleepTimer getInstance(){
        if (_instance == null)
            _instance = new SleepTimer();

        return _instance;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            Minutes--;
            if (Minutes <= 0) {
                try {
                    clearTimer();
                    Player.Stop();
                } catch (Exception e){
                    PlayerUtils.logException(getClass().getSimpleName(), e);
                }
            } else
                TickEvents.onNext(Minutes);
        }
    }

    public static void setTimer(int minutes) {
        clearTimer();

        // Borrows the context from PlayerService, so PlayerService.initialize must have run. With
        // setTimer(15), ticks publish 14 down to 1 and the fifteenth tick stops playback, which
        // takes 14 to 15 minutes because the first tick comes at the next minute boundary.
        _context = PlayerService._context;
        Minutes = minutes;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        _context.registerReceiver(getInstance(), filter);
    }

    public static void clearTimer() {
        try {
            // Unregistering a receiver that is not registered throws, as does a null context; both
            // are swallowed so clearTimer is callable at any time.
            _context.unregisterReceiver(getInstance());
        } catch (Exception e){}

        Minutes = 0;
    }
}
