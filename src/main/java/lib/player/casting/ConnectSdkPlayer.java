/*
 * Plays media on a remote cast device through Connect SDK, and falls back to the local
 * ExoMediaPlayer behaviour whenever no connectable is set. connect() attaches one shared listener
 * to the device and returns a task that the listener's ready or failed callback completes; on
 * ready it subscribes to play state and publishes the connectable through ConnectableManager.
 * startPrepare() builds a MediaInfo, launches it on the device's MediaPlayer API and waits on a
 * play task that the launch callback or a timeout completes; a false result goes to
 * retryMediaLoad, which reconnects and prepares again while retries remain. The connectable and
 * both completion sources are static, so every instance shares them.
 */
package lib.player.casting;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.httpserver.HlsTransformer;
import lib.imedia.IMedia;
import lib.player.ExoMediaPlayer;
import lib.player.HttpServerUtil;
import lib.player.Player;
import lib.utils.Utils;

public class ConnectSdkPlayer extends ExoMediaPlayer {
    static String TAG = ConnectSdkPlayer.class.getSimpleName();

    /**
     * Seconds the first load attempt waits for the launch callback; getLoadRetryTimeout adds 60
     * for later attempts. The static block sets it to 7.
     */
    public static int loadMediaTimeout;
    /**
     * The one device session in use, shared by all instances; a null value makes every override
     * below use the local player instead.
     */
    private static Connectable connectable;
    /**
     * Counts down from MAX_LOAD_RETRIES. retryMediaLoad decrements before it checks for >= 0, so
     * with MAX_LOAD_RETRIES at 1 there is exactly one reconnect: 1 becomes 0 and it retries, then
     * 0 becomes -1 and it reports the final error.
     */
    int loadRetriesRemaining;
    final int MAX_LOAD_RETRIES = 1;

    public ConnectSdkPlayer() {
        loadRetriesRemaining = MAX_LOAD_RETRIES;
    }

    static {
        loadMediaTimeout = 7;
    }

    private static ConnectableManager connectableMgr = ConnectableManager.INSTANCE;
    /**
     * Replaced on each connect(); the listener callbacks complete whichever source is current, and
     * trySetResult ignores a second completion.
     */
    static TaskCompletionSource<Boolean> connectionTaskCompletionSource;
    /**
     * Replaced for each load attempt in startPrepare; the launch callbacks and the timeout
     * watchdog race to complete it, and only the first result counts.
     */
    static TaskCompletionSource<Boolean> playTaskCompletionSource;

    /**
     * A single listener object serves every device, which is why connect() can remove it and then
     * add it again without registering it twice.
     */
    static ConnectableDeviceListener connectableDeviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.i(TAG, "onDeviceReady ");
            Utils.toast(Player.Context, device.getFriendlyName() + ": ready");
            // Subscribing needs the static connectable, which subscribePlayState reads; if it is
            // still null, no play-state updates are subscribed.
            subscribePlayState();
            if (connectable != null)  {
                ConnectableManager.INSTANCE.setCurrentConnectable(connectable);
                connectableMgr.getOnConnection().onNext(connectable);
            }

            // Completes the task returned by connect() with true, which lets a pending retry
            // continuation call startPrepare.
            connectionTaskCompletionSource.trySetResult(true);
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            // don't reset current connectable for local sessions
            if (connectableMgr.isOnLocal() == false)
                ConnectableManager.INSTANCE.setCurrentConnectable(null);
            // Listeners hear about the disconnect even on local sessions, where only the reset of
            // the current connectable is skipped.
            connectableMgr.getOnDisconnect().onNext(0);
            Log.i(TAG, "onDeviceDisconnected " + device.getFriendlyName());
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            Log.i(TAG, "onPairingRequired " + device.getFriendlyName());
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            Log.i(TAG, "onCapabilityUpdated " + device.getFriendlyName());
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.i(TAG, "onConnectionFailed " + device.getFriendlyName());
            // A false result makes the retry continuation in retryMediaLoad count this attempt as
            // failed.
            connectionTaskCompletionSource.trySetResult(false);
            connectableMgr.getOnDisconnect().onNext(0);

            Utils.toast(Player.Context, ("could not connect to " + (device == null ? "" : device.getFriendlyName())));
        }
    };

    void toast (String message) {
        Utils.toast(Player.Context, message);
    }

    /**
     * Returns null when any step throws, after logging it. For example, an exception from
     * getPlayUrl ends here, and that null is then passed on to the launch call.
     */
    MediaInfo buildMediaInfo() {
        try {
            String type = media.type();
            MediaInfo.Builder builder = new MediaInfo.Builder(HttpServerUtil.getPlayUrl(media), type)
                    .setTitle(media.title())
                    .setDescription(media.description());
            // A subtitle track is attached only when the media has one.
            if (media.subTitle() != null)
                builder.setSubtitleInfo(new SubtitleInfo.Builder(media.subTitle()).build());
            return builder.build();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: buildMediaInfo: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null connectable gives an already-completed false task and leaves all shared state
     * unchanged. Otherwise the task completes later from the listener, or with an error if any
     * step here throws.
     */
    public static Task<Boolean> connect(Connectable connectable) {
        if (connectable == null) return Task.forResult(false);
        connectionTaskCompletionSource = new TaskCompletionSource<>();

        try {
            // Only one device session is kept, so the previous connectable is disconnected before
            // the new device connects.
            if (ConnectSdkPlayer.connectable != null)
                ConnectSdkPlayer.connectable.disconnect();
            ConnectableDevice device = connectable.getDevice();
            // Removing the listener before adding it keeps repeated connects to the same device
            // from registering the callbacks twice.
            device.removeListener(connectableDeviceListener);
            device.addListener(connectableDeviceListener);
            device.connect();
            // Assigned after connect() is called; onDeviceReady publishes the connectable only
            // when it is non-null.
            ConnectSdkPlayer.connectable = connectable;
            Log.i(TAG, device.getFriendlyName() + " connected");

        } catch (Exception e) {
            connectionTaskCompletionSource.setError(e);
            Utils.toast(Player.Context, "connect error: " + e.getMessage());
            e.printStackTrace();
        }
        return connectionTaskCompletionSource.getTask();

    }

    /**
     * Waits 500 ms on the calling thread and then uses up one retry. While the count is still
     * non-negative, it reconnects to the same connectable and runs startPrepare again on success;
     * a failed reconnect calls this method again, and that call either takes the next retry or
     * reports the final error.
     */
    void retryMediaLoad() {
        try {
            Thread.sleep(500);
            loadRetriesRemaining--;

            if (loadRetriesRemaining >= 0) {
                Utils.toast(Player.Context, "retrying: " + (MAX_LOAD_RETRIES - loadRetriesRemaining));
                connect(connectable).continueWith(task -> {
                    if (task.getResult())
                        startPrepare();
                    else {
                        CastingEvents.OnPlayMessages.onNext("failed connecting");
                        // retryMediaLoad takes the next retry itself, or reports the final error
                        // when none is left.
                        retryMediaLoad();
                    }
                    return null;
                });
            } else {
                // Final failure: the error goes to Player, and the play result is sent with
                // success false.
                Player.setError(new Exception("could not load after retries."), this.media);
                CastingEvents.OnPlay.onNext(new CastingEvents.PlayResult(this.media, connectable.getDevice(), false));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If anything above throws, another attempt is made only while the count stays
            // non-negative.
            loadRetriesRemaining--;
            if (loadRetriesRemaining >= 0)
                retryMediaLoad();

        }
    }

    /**
     * Subtitles are sent only to Chromecast devices that report subtitle support. Any other
     * device, or any exception, gives a completed false task.
     */
    public Task<Boolean> setSubtitle(SubtitleInfo subtitleInfo) {
        try {
            ConnectableDevice device = connectable.getDevice();
            if (CastCapability.supportsSubtitle(device) && CastUtil.isChromeCast(device)) {
                CastService player = (CastService) device.getCapability(MediaPlayer.class);
                return player.setSubtitle(subtitleInfo);
            }
        }
        catch (Exception e) {
            toast("could not set subtitle");
        }
        return Task.forResult(false);
    }

    @Override
    public void startPrepare(){
        // With no connectable the call goes to the local player in the else branch.
        if (connectable != null) {
            try {
                Log.d(TAG, "startPrepare: " + media.id());
                ConnectableDevice device = connectable.getDevice();

                // Set from whether the current connectable is a Chromecast, before the media info
                // and its play URL are built.
                HlsTransformer.Companion.setChromecastFix(ConnectableManager.INSTANCE.isOnChromecast());

                MediaInfo mediaInfo = buildMediaInfo();

                MediaPlayer player = connectable.getService().getAPI(MediaPlayer.class);

                if (player != null) {
                    // Each attempt gets a fresh play task, so a late callback from an earlier
                    // attempt cannot complete the new one.
                    playTaskCompletionSource = new TaskCompletionSource<>();
                    CastingEvents.OnPlayMessages.onNext("casting to: " + device.getFriendlyName());
                    // Taken before launch, so the resume below seeks to the position the media had
                    // when this attempt started.
                    int seekPosition = (int) media.position();
                    // For images the play task is completed true at once without waiting for
                    // displayImage; a display error only shows a toast and does not trigger a
                    // retry.
                    if (media.isImage()){
                        player.displayImage(mediaInfo, new MediaPlayer.LaunchListener() {
                            @Override
                            public void onError(ServiceCommandError error) {
                                toast("error: display image - " + error.getMessage());
                            }

                            @Override
                            public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                                Log.d(TAG, "image play success");
                            }
                        });
                        playTaskCompletionSource.trySetResult(true);
                    } else {
                        player.playMedia(mediaInfo, true, new MediaPlayer.LaunchListener() {
                            @Override
                            public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                                // If the session was dropped meanwhile, the play task is left
                                // open, and the watchdog later completes it false, which starts a
                                // retry.
                                if (connectable == null) return;

                                CastingEvents.OnPlayMessages.onNext("playing on: " + device.getFriendlyName());
                                playTaskCompletionSource.trySetResult(true);

                                // Resume only past 30 seconds and only when the duration is known.
                                // With a position of 45000, playback starts, waits 3 s in the
                                // background, then seeks to 45000; with 20000, playback starts
                                // from the beginning.
                                if (seekPosition > 30000 && ConnectSdkPlayer.this.media.duration() > 0) {
                                    Task.callInBackground(() -> {
                                        Thread.sleep(3000);
                                        toast("resuming...");
                                        seekToPosition(seekPosition);
                                        return null;
                                    });
                                }

                                setPlaying();
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                                // Setting the count to 0 means the retryMediaLoad call that
                                // follows the false result goes to -1 and reports the final error
                                // instead of reconnecting.
                                loadRetriesRemaining = 0; // dont retry
                                playTaskCompletionSource.trySetResult(false);
                                Log.e(TAG, "ERROR: playMedia " + error.getMessage());
                                Player.setError(new Exception("playMedia: onError"), media);
                            }
                        });
                    }

                    // Watchdog: on a background thread it waits getLoadRetryTimeout seconds (7 on
                    // the first attempt, 67 after) and completes the play task false if nothing
                    // answered.
                    Task.callInBackground(() -> {
                        boolean result = playTaskCompletionSource.getTask().waitForCompletion(getLoadRetryTimeout(), TimeUnit.SECONDS);
                        if (result == false) {
                            Log.i(TAG, "playTask.waitForCompletion: timeout");
                            playTaskCompletionSource.trySetResult(false);
                        }
                        return null;
                    });
                    // Every false result, whether from a launch error or a timeout, leads here and
                    // into retryMediaLoad; a true result ends the attempt.
                    playTaskCompletionSource.getTask().continueWith((task) -> {
                        boolean loadSuccess = task.getResult();
                        if (!loadSuccess) {
                            retryMediaLoad();
                        }
                        return null;
                    });
                }
                else {
                    Utils.toast(Player.Context, "player is null");
                    // A service without a MediaPlayer API counts as a failed attempt.
                    retryMediaLoad();
                }
            }  catch (Exception e) {
                // An exception at any step of the attempt also counts as a failure and is retried.
                retryMediaLoad();
                Utils.toast(Player.Context, "Exception: " + e.getMessage());
                Log.e(TAG, "" + e.getMessage());
            }
        }

        else {
            super.startPrepare();
        }

    }

    /**
     * Called both from launch success and from the play-state subscription. Checking for Playing
     * first means the media is marked prepared and the success result sent only once, and the
     * progress interval is raised only from exactly 1000 to 5000, so the 15000 set after errors
     * stays.
     */
    static void setPlaying() {
        if (Player.ProgressUpdatesInterval == 1000)
            Player.ProgressUpdatesInterval = 5000;
        if (Player.state != Player.STATES.Playing) {
            IMedia _media = Player.media;
            Player.setMediaPrepared(_media);
            CastingEvents.OnPlay.onNext(new CastingEvents.PlayResult(_media, connectable.getDevice(), true));
        }
    }


    int getLoadRetryTimeout() {
        // A full retry count means the first attempt, for example 7 seconds; every retry gets 7 +
        // 60 = 67 seconds.
        return (loadRetriesRemaining == MAX_LOAD_RETRIES ? loadMediaTimeout : loadMediaTimeout + 60);
    }

    // subscribe to play status updates
    static void subscribePlayState() {
        if (connectable == null) return;
        // The device may not offer MediaControl, and then no state is subscribed.
        MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);

        if (mediaControl != null) {
            Log.i(TAG, "subscribePlayState");
            // For each reported status: Playing marks playback as started; Playing or Unknown
            // sends progress updates; Finished completes playback only if Player was Playing.
            // Every status, and an error too, then emits a state-changed event.
            mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
                @Override
                public void onError(ServiceCommandError error) {
                    Log.e(TAG, "ERROR: subscribePlayState: " + error.getMessage());
                    Player.OnStateChangedEvents.onNext(null);
                }

                @Override
                public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
                    Log.i(TAG, "PLAY_STATE: " + playStateStatus);
                    if (playStateStatus.equals(MediaControl.PlayStateStatus.Playing)) {
                        setPlaying();
                    }
                    if (playStateStatus.equals(MediaControl.PlayStateStatus.Playing) ||
                            playStateStatus.equals(MediaControl.PlayStateStatus.Unknown)) {
                        Player.SendProgressUpdates();
                    }
                    else {
                        if (MediaControl.PlayStateStatus.Finished.equals(playStateStatus)) {
                            if (Player.state == Player.STATES.Playing)
                                Player.setPlayCompletion();
                        }

                    }
                    Player.OnStateChangedEvents.onNext(null);


                }
            });
        }
    }

    /**
     * Only logs the volume the device reports, or any error.
     */
    private static void subscribeVolume(ConnectableDevice device) {
        VolumeControl control = device.getCapability(VolumeControl.class);
        if (control != null) {
            Log.i(TAG, "volumeControl");
            control.subscribeVolume(new VolumeControl.VolumeListener() {
                @Override
                public void onSuccess(Float volume) {
                    Log.i(TAG, "subscribeVolume: onSuccess " + volume);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.i(TAG, "subscribeVolume: onError" + error);
                }
            });
        }
    }

    /**
     * Static so the resume task in startPrepare can call it. A failed seek sets the progress
     * interval to 15000 and shows a toast.
     */
    final static void seekToPosition(final int position) {
        if (connectable == null) return;
        MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);
        if (mediaControl != null) {
            Log.i(TAG, "seekToPosition: " + position);
            mediaControl.seek(position, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Player.ProgressUpdatesInterval = 15000; // reduce further load
                    Utils.toast(Player.Context, "could not seek for " + (connectable == null ? "" : connectable.getDevice().getFriendlyName()));
                }
            });
        }
    }

    @Override
    public void seekTo(final int msec) {
        if (connectable == null) {
            super.seekTo(msec);
            return;
        }
        final MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);
        if (mediaControl != null) {
            Log.i(TAG, "seekTo: " + msec);
            // Direction is fixed before the seek from the requested time and the current media
            // position, and is used only by the fallback below.
            final boolean forward = (msec >= ConnectSdkPlayer.this.media.position());
            mediaControl.seek(msec, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Player.ProgressUpdatesInterval = 15000; // reduce further load

                    Utils.toast(Player.Context, "could not seek for " + (connectable == null ? "" : connectable.getDevice().getFriendlyName()));
                    // When the seek fails, fast-forward or rewind is tried in the same direction,
                    // and play is sent 3 s after it succeeds. For example, media at 10000 with
                    // seekTo(60000) gives forward and fastForward.
                    if (forward)
                        mediaControl.fastForward(new ResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object object) {
                                Task.callInBackground(() -> {
                                    Thread.sleep(3000);
                                    mediaControl.play(null);
                                    return null;
                                });
                            }

                            @Override
                            public void onError(ServiceCommandError error) {

                            }
                        });
                    else
                        mediaControl.rewind(new ResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object object) {
                                Task.callInBackground(() -> {
                                    Thread.sleep(3000);
                                    mediaControl.play(null);
                                    return null;
                                });
                            }

                            @Override
                            public void onError(ServiceCommandError error) {

                            }
                        });
                }
            });
        }
    }


    @Override
    public long getCurrentPosition() {

        if (connectable == null) return  super.getCurrentPosition();

        // Asks the device and blocks up to 200 ms. If the reply is late, or there is no
        // MediaControl so the source never completes, it returns the media's stored position, or 0
        // without media.
        final TaskCompletionSource<Long> completionSource = new TaskCompletionSource<>();
        MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);

        if (mediaControl != null) {
            mediaControl.getPosition(new MediaControl.PositionListener() {

                @Override
                public void onError(ServiceCommandError error) {
                    // After a position error, progress updates stop, the interval is set to 15000
                    // and 0 is returned.
                    Player.stopProgressUpdates();
                    Log.d(TAG, "could not get play position: " + (connectable == null ? "" : connectable.getDevice().getFriendlyName()));
                    Player.ProgressUpdatesInterval  = 15000; // reduce further load

                    completionSource.trySetResult(0L);
                }

                @Override
                public void onSuccess(Long value) {
                    // A null position from the device counts as 0.
                    completionSource.trySetResult(value == null ? 0 : value);
                }
            });
        }

        try {
            boolean hasCompleted = completionSource.getTask().waitForCompletion(200, TimeUnit.MILLISECONDS);
            if (hasCompleted) {
                return (int) completionSource.getTask().getResult().longValue();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return media == null ? 0 : (int) media.position();
    }

    @Override
    public long getDuration() {
        try {
            if (connectable == null) return super.getDuration();
            // Same pattern as getCurrentPosition, but waits up to 500 ms and falls back to the
            // media's duration. Any exception returns -1.
            final TaskCompletionSource<Long> completionSource = new TaskCompletionSource<>();
            MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);

            if (mediaControl != null) {
                mediaControl.getDuration(new MediaControl.DurationListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        // A duration error stops progress updates and gives 0.
                        Player.stopProgressUpdates();
                        completionSource.trySetResult(0L);
                    }

                    @Override
                    public void onSuccess(Long value) {
                        completionSource.trySetResult(value == null ? 0 : value);
                    }
                });
            }

            try {
                boolean hasCompleted = completionSource.getTask().waitForCompletion(500, TimeUnit.MILLISECONDS);
                if (hasCompleted) {
                    return (int)completionSource.getTask().getResult().longValue();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return media == null ? 0 : (int) media.duration();
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return -1;
        }

    }

    @Override public boolean isRemote() {return true;}

    @Override
    public boolean isPlaying() {
        if (connectable == null) return super.isPlaying();
        // Without MediaControl the device is reported as not playing.
        MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);
        if (mediaControl == null) return false;

        // Blocks up to 2 s for the play state; only a Playing status gives true, and an error or a
        // timeout gives false.
        final TaskCompletionSource<Boolean> completionSource = new TaskCompletionSource<>();
        mediaControl.getPlayState(new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(MediaControl.PlayStateStatus status) {
                Log.i(TAG, "isPlaying:" + status);
                completionSource.setResult(status.equals(MediaControl.PlayStateStatus.Playing));
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.i(TAG, "isplaying.getPlayState.onError:" + error.getMessage());
                completionSource.setResult(false);
            }

        });

        try {
            boolean hasCompleted = completionSource.getTask().waitForCompletion(2, TimeUnit.SECONDS);
            if (hasCompleted) {
                Log.i(TAG, "isplaying: waitForCompletion TRUE");
                return completionSource.getTask().getResult();
            }
            else Log.i(TAG, "isplaying: waitForCompletion FALSE");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void start() {
        if (connectable == null) {
            super.start();
            return;
        }
        // start, pause and stop forward to the device's MediaControl; each does nothing when the
        // service has none.
        MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);
        if (mediaControl != null) {
            mediaControl.play(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onError(ServiceCommandError error) {
                    toast("Error start: " + error.getMessage());
                }
            });
        }
    }

    @Override
    public void pause() {
        if (connectable == null) {
            super.pause();
            return;
        }
        MediaControl mediaControl = connectable.getService().getAPI(MediaControl.class);
        if (mediaControl != null) {
            mediaControl.pause(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
        }
    }

    @Override
    public void stop() {
        if (connectable == null) {
            super.stop();
            return;
        }
        // Any exception while stopping is swallowed, so stop() never throws for a remote session.
        MediaControl mediaControl = null;
        try {
            mediaControl = connectable.getService().getAPI(MediaControl.class);
            if (mediaControl != null) {
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void volumeUpDown(boolean up) {
        // Unlike the other controls, there is no local fallback here: without a connectable the
        // call does nothing.
        if (connectable == null)
            return;

        VolumeControl volumeControl = connectable.getService().getAPI(VolumeControl.class);
        if (volumeControl == null) return;

        if (up) volumeControl.volumeUp(null);
        else volumeControl.volumeDown(null);
    }

}
