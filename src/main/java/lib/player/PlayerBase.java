/*
 * Holds process-wide static state: the application context and the event streams that player
 * events are published on. Preparing, prepared and playlist-change events go through RxJava 2
 * processors. State, error, cancel, pause and completion events go through RxJava 1 subjects, so
 * subscribers must use the matching library.
 */
package lib.player;

import android.content.Context;
import android.util.Log;

import io.reactivex.processors.PublishProcessor;

import lib.imedia.IMedia;

import rx.subjects.PublishSubject;

/**
 * Player's events, its context and its log.
 */
public class PlayerBase {

    static final String TAG = "Player";

    public static Context _context;

    public static PublishProcessor<IMedia> OnPreparingEvents = PublishProcessor.create();
    public static PublishProcessor<IMedia> OnPreparedEvents = PublishProcessor.create();
    public static PublishProcessor<IPlaylist> OnPlaylistChangedEvents = PublishProcessor.create();

    public static PublishSubject<IMedia> OnStateChangedEvents = PublishSubject.create();
    public static PublishSubject<OnErrorResult> OnErroredEvents = PublishSubject.create();
    public static PublishSubject<IMedia> OnCanceledEvents = PublishSubject.create();
    public static PublishSubject<IMedia> OnPausedEvents = PublishSubject.create();
    public static PublishSubject<IMedia> OnPlayCompletedEvents = PublishSubject.create();

    public static void logInfo(String msg) {
        // Concatenating with "" turns a null message into the text "null".
        Log.i(TAG, "" + msg);
    }

    public static void logInfo(Exception ex) {
        // ex must not be null. Only its message is logged, without the stack trace that
        // logException adds.
        Log.i(TAG, "" + ex.getMessage());
    }

    public static void logException(Exception ex) {
        Log.e(TAG, "" + ex.getMessage(), ex);
    }

    /**
     * Tells the service's media session whether it plays.
     */
    public static void setMediaSessionState(boolean playing) {
        // Does nothing while PlayerService.Instance is null.
        if (PlayerService.Instance != null)
            PlayerService.Instance.setMediaSessionState(playing);
    }
}
