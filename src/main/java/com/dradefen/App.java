/*
 * Sets up the app's global state when the process starts: preferences, theme, the media store's
 * item class, the Sugar ORM database, the player with its service, downloads and casting. The
 * application context is kept in a static field, so other code reaches it through Context() and
 * string(). Player events feed persistence: progress is sampled and saved, the chapter index is
 * stored when media is prepared, and the position is saved on pause. A default uncaught-exception
 * handler dumps the log and stops the player service, then hands off to the earlier handler.
 */
package com.dradefen;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.multidex.MultiDexApplication;

import bolts.Task;

import com.dradefen.activities.MainActivity;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.Settings;
import com.dradefen.classes.User;
import com.chibatching.kotpref.Kotpref;
import com.orm.SugarContext;

import java.util.concurrent.TimeUnit;

import lib.downloader.DownLoadManager;
import lib.mediafinder.Bootstrap;
import lib.mediafinder.Mediastore;
import lib.player.Player;
import lib.player.PlayerService;
import lib.player.PlayerUtil;
import lib.player.TextPlayer;
import lib.player.casting.CastUtil;

public class App extends MultiDexApplication {
    /**
     * Set as the first step of onCreate. Context() and string() rely on onCreate having run.
     */
    private static Context mContext;
    /**
     * Hands a book from one screen to another; AudioBookInfoActivity reads it to build its chapter
     * list.
     */
    public static AudioBook TempAudioBook;
    /**
     * Captured when the field is initialized, which is before onCreate installs the replacement.
     * It therefore holds the previous handler that handleUncaughtException forwards to.
     */
    Thread.UncaughtExceptionHandler _defaultUncaughtHandler= Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        Kotpref.INSTANCE.init(mContext);
        lib.theme.Theme.INSTANCE.initialize();

        Mediastore.mediaClass = Chapter.class;
        // Initialized before User and the saved book are read below.
        SugarContext.init(mContext);

        Bootstrap.INSTANCE.initialize(mContext);

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaughtException(t, e));
        User.initialize();

        // Restores the last book as the current playlist. Nothing is restored when no id is stored
        // or the user no longer has that book.
        String bookid =  Settings.GetCurrentAudioBookId();
        if (bookid!=null) {
            AudioBook book = User.getBook(bookid);
            if (book!=null) Player.SetCurrentPlaylist(book);
        }

        InitPlayer();
        DownLoadManager.initialize(mContext);
        DownLoadManager.onlyOnWifi = Settings.downloadOnlyOnWifi();
        CastUtil.initialize(mContext);
    }

    public static Context Context(){
        return mContext;
    }


    private void InitPlayer(){
        TextPlayer.initialize(mContext);
        Player.initialize(mContext);
        Player.Settings.PlayBackSpeed=Settings.GetPlaybackSpeed();

        // At most one progress event is saved every 15 seconds. The position is converted from
        // milliseconds to whole seconds, so 95500 ms is stored as 95.
        Player.ProgressEvents
                .sample(15, TimeUnit.SECONDS)
                .subscribe(media -> User.savePlayPosition(media.id(), media.position() / 1000));
        PlayerService.initialize(mContext);
        // PlayerUtil's set-up (its init block): local files go through the phone's HTTP server,
        // and a failed play is retried through it.
        PlayerUtil.INSTANCE.getClass();

        Player.OnPreparedEvents.subscribe(media -> {
            Task.callInBackground(() -> {
                // Only media prepared at or before its first second gets the configured skip; a
                // setting of 30 seeks to 30000 ms. This runs on a background task, not the event
                // thread.
                if (Settings.skipBeginningSeconds() > 0 && media.position() <= 1000)
                    Player.Seek(Settings.skipBeginningSeconds() * 1000);

                // Records which chapter of the current playlist was just prepared, so it can be
                // resumed.
                AudioBook.saveChapterIndex(Player.playlist.id(), Player.GetMediaIndex(media));

                return null;
            });});
        Player.OnPausedEvents.subscribe(media -> User.savePlayPosition(media.id(), media.position() / 1000));
        PlayerService.PendingIntentActivity = MainActivity.class;
    }

    /**
     * The id is persisted as the current book before the lookup. An already-completed null task is
     * returned when the user has no book with that id.
     */
    public static Task SetCurrentAudioBook(String bookId){
        Settings.SetCurrentAudioBook(bookId);
        AudioBook book = User.getBook(bookId);
        if (book==null) return Task.forResult(null);

        return  Player.SetCurrentPlaylist(book);
    }


    public static String string(@StringRes int res) {
        return mContext.getResources().getString(res);
    }

    /**
     * The log is written and the service stopped before the previous handler runs, because that
     * handler normally ends the process.
     */
    public void handleUncaughtException(Thread t, Throwable e) {

        e.printStackTrace();

        Utils.extractLogToFile();
        PlayerService.StopService();

        _defaultUncaughtHandler.uncaughtException(t, e);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
