/*
 * Publishes headset plug state as booleans on one static PublishSubject. register drops any
 * earlier registration, listens for ACTION_HEADSET_PLUG and returns the shared subject.
 */
package lib.player.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.subjects.PublishSubject;

public class HeadsetReceiver {
    static PublishSubject<Boolean> OnPlugEvents = PublishSubject.create();
    static BroadcastReceiver _headsetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing "state" extra defaults to 0, so it is reported as unplugged (false). Any
            // value other than 0 or 1 emits nothing.
            int state = intent.getIntExtra("state", 0);
            switch (state) {
                case 0:
                    OnPlugEvents.onNext(false);
                    break;
                case 1:
                    OnPlugEvents.onNext(true);
                    break;
            }
        }
    };

    public static PublishSubject<Boolean> register(Context context) {
        unregister(context);
        context.registerReceiver(_headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return OnPlugEvents;
    }

    public static void unregister(Context context) {
        try {
            context.unregisterReceiver(_headsetReceiver);
        } catch (Exception e) {
        }
    }
}
