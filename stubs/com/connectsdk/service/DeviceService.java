// Stand-in for Connect SDK's com.connectsdk.service.DeviceService (not served). No device protocol
// is spoken: a service is a simulated receiver. Each subclass names the capabilities it offers by
// implementing MediaPlayer, MediaControl or VolumeControl; the work is done here. Told to play a
// MediaInfo, it plays on its own clock for "connectsdk.duration.ms" (system property, default 5 min),
// obeys play, pause, seek and stop, and reports Finished at the end. Answers arrive on the calling
// thread; state changes from the clock arrive on its own daemon thread.
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaControl.PlayStateListener;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl.VolumeListener;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceService {
    public enum PairingType { NONE, PIN_CODE }

    static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "connectsdk-device-clock");
        thread.setDaemon(true);
        return thread;
    });

    final String serviceName;
    boolean connected;
    MediaInfo media;
    SubtitleInfo subtitle;
    PlayStateStatus state = PlayStateStatus.Idle;
    long duration, position, startedAt;
    float volume = 0.5f;
    ScheduledFuture<?> finish;
    final List<PlayStateListener> stateListeners = new CopyOnWriteArrayList<>();
    final List<VolumeListener> volumeListeners = new CopyOnWriteArrayList<>();

    protected DeviceService(String serviceName) { this.serviceName = serviceName; }

    public String getServiceName() { return serviceName; }

    public boolean isConnected() { return connected; }

    /**
     * Connects at once, with no network step and no callback; in Connect SDK, connecting is
     * asynchronous and is reported through the service's listener.
     */
    public void connect() { connected = true; }

    public void disconnect() {
        connected = false;
        stateListeners.clear();
        volumeListeners.clear();
    }

    public <T> T getAPI(Class<T> capability) {
        return capability.isInstance(this) ? capability.cast(this) : null;
    }

    // MediaPlayer

    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.LaunchListener listener) {
        if (!connected || mediaInfo == null || mediaInfo.getUrl() == null) {
            fail(listener, serviceName + ": cannot play");
            return;
        }
        synchronized (this) {
            media = mediaInfo;
            duration = Long.getLong("connectsdk.duration.ms", 300000);
            position = 0;
        }
        setState(PlayStateStatus.Playing);
        ok(listener, new MediaPlayer.MediaLaunchObject(getAPI(MediaControl.class)));
    }

    public void displayImage(MediaInfo mediaInfo, MediaPlayer.LaunchListener listener) {
        if (!connected || mediaInfo == null) {
            fail(listener, serviceName + ": cannot display");
            return;
        }
        media = mediaInfo;
        setState(PlayStateStatus.Paused);
        ok(listener, new MediaPlayer.MediaLaunchObject(getAPI(MediaControl.class)));
    }

    public void getMediaInfo(MediaPlayer.MediaInfoListener listener) {
        if (media == null) fail(listener, "nothing loaded");
        else ok(listener, media);
    }

    // MediaControl

    public void play(ResponseListener<Object> listener) {
        if (media == null) { fail(listener, "nothing loaded"); return; }
        synchronized (this) { if (position >= duration) position = 0; }
        setState(PlayStateStatus.Playing);
        ok(listener, null);
    }

    public void pause(ResponseListener<Object> listener) {
        if (media == null) { fail(listener, "nothing loaded"); return; }
        setState(PlayStateStatus.Paused);
        ok(listener, null);
    }

    public void stop(ResponseListener<Object> listener) {
        synchronized (this) { media = null; position = 0; }
        setState(PlayStateStatus.Idle);
        ok(listener, null);
    }

    public void seek(long to, ResponseListener<Object> listener) {
        if (media == null) { fail(listener, "nothing loaded"); return; }
        synchronized (this) { position = Math.max(0, Math.min(to, duration)); }
        setState(state);
        ok(listener, null);
    }

    public void rewind(ResponseListener<Object> listener) { seek(position() - 10000, listener); }

    public void fastForward(ResponseListener<Object> listener) { seek(position() + 10000, listener); }

    public void getPosition(MediaControl.PositionListener listener) { ok(listener, position()); }

    public void getDuration(MediaControl.DurationListener listener) { ok(listener, media == null ? 0L : duration); }

    public void getPlayState(PlayStateListener listener) { ok(listener, state); }

    /**
     * Connect SDK returns a ServiceSubscription for unsubscribing; this one returns nothing, and
     * the listener stays until disconnect clears the list.
     */
    public void subscribePlayState(PlayStateListener listener) {
        stateListeners.add(listener);
        ok(listener, state);
    }

    // VolumeControl

    public void volumeUp(ResponseListener<Object> listener) { setVolume(volume + 0.1f, listener); }

    public void volumeDown(ResponseListener<Object> listener) { setVolume(volume - 0.1f, listener); }

    public void subscribeVolume(VolumeListener listener) {
        volumeListeners.add(listener);
        ok(listener, volume);
    }

    /**
     * Package-private here, while Connect SDK's VolumeControl offers a public setVolume(float,
     * listener).
     */
    void setVolume(float to, ResponseListener<Object> listener) {
        volume = Math.max(0f, Math.min(1f, to));
        for (VolumeListener l : volumeListeners) l.onSuccess(volume);
        ok(listener, null);
    }

    /** The position runs from startedAt while Playing; a new state freezes it first. */
    synchronized long position() {
        return state == PlayStateStatus.Playing
                ? Math.min(duration, position + System.currentTimeMillis() - startedAt) : position;
    }

    void setState(PlayStateStatus newState) {
        synchronized (this) {
            position = position();
            startedAt = System.currentTimeMillis();
            state = newState;
            if (finish != null) finish.cancel(false);
            if (newState == PlayStateStatus.Playing)
                finish = clock.schedule(() -> {
                    synchronized (this) { position = duration; }
                    setState(PlayStateStatus.Finished);
                }, duration - position, TimeUnit.MILLISECONDS);
        }
        for (PlayStateListener l : stateListeners) l.onSuccess(newState);
    }

    /**
     * Answers on the calling thread; Connect SDK's services usually post answers to the main
     * thread through Util.postSuccess.
     */
    static <T> void ok(ResponseListener<T> listener, T value) {
        if (listener != null) listener.onSuccess(value);
    }

    static void fail(ResponseListener<?> listener, String message) {
        if (listener != null) listener.onError(new ServiceCommandError(message));
    }
}
