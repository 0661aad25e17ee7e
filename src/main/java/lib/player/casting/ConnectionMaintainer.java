/*
 * Polls a caller-supplied IPlaying every 5 seconds on the io scheduler, and returns a task that
 * completes with null the first time shouldReconnect() answers true, after which polling stops.
 * Calling start() again cancels the earlier poll, and the task it returned is then never
 * completed.
 */
package lib.player.casting;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

import lib.player.Player;
import lib.utils.Utils;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class ConnectionMaintainer {
    IPlaying playing;
    Subscription subscription;

    public ConnectionMaintainer(IPlaying playing) {
        this.playing = playing;
    }

    public interface IPlaying {
        boolean shouldReconnect();
    }

    public Task start() {
        final TaskCompletionSource source = new TaskCompletionSource();
        if (subscription != null) subscription.unsubscribe();
        subscription = Observable.interval(5, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe((i) -> {
            // Ticks already in flight skip the check once the task is done, so the source is never
            // set twice.
            if (!source.getTask().isCompleted()) {
                if (playing.shouldReconnect()) {
                    Utils.toast(Player.Context, "disconnected");
                    subscription.unsubscribe();
                    source.setResult(null);
                }
            }
            Utils.toast(Player.Context, "" + i);
        });
        return source.getTask();

    }
}
