/*
 * Passes each call to a single MediaPlayer that is made with the object and never replaced, so the
 * instance can't be used again after release(). The speed lives in a field: start() applies it
 * after starting, and setPlaybackSpeed applies it only when the player is already playing.
 */
package lib.player.speedplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.IOException;

import lib.imedia.IMedia;
import lib.player.MediaPlayerInterface;
import lib.player.Player;

/**
 * A MediaPlayerInterface on android.media.MediaPlayer whose playback speed can change while it
 * plays. The speed is kept and put on the player each time it starts.
 */
public class CustomMediaPlayer implements MediaPlayerInterface {

    /**
     * One native player lasts this object's whole life. reset() returns it to idle for reuse,
     * while release() ends it.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    IMedia media;
    /**
     * 1.0 is normal speed. It carries over between media, because reset() does not touch it.
     */
    float speed = 1.0f;

    @Override
    public void setMedia(IMedia media) {
        this.media = media;
    }

    @Override
    public void startPrepare() {
        // Preparation is always asynchronous, and readiness is reported through the listener given
        // to setOnPreparedListener.
        prepareAsync();
    }

    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void prepare() throws IOException {
        mediaPlayer.prepare();
    }

    @Override
    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    @Override
    public void start() {
        mediaPlayer.start();
        // Running after start means the stored speed covers each new playback. For example,
        // setPlaybackSpeed(1.5f) while paused takes effect here.
        applySpeed();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean isRemote() {
        // Playback is always on this device.
        return false;
    }

    @Override
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void volumeUpDown(boolean up) {
        // Changes the system music stream's volume, not this player's setVolume level. Flags 0
        // means no volume UI is shown. Player._context must be set before this runs.
        AudioManager am = (AudioManager) Player._context.getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
    }

    /**
     * Changes the speed at once while playing; otherwise it takes effect at the next start
     * (setting a speed on a paused MediaPlayer would start it).
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
        if (mediaPlayer.isPlaying()) applySpeed();
    }

    void applySpeed() {
        // PlaybackParams exists only from API 23. On older devices the speed is stored but never
        // applied, so playback stays at normal rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void setOnCompletionListener(MediaPlayerInterface.OnCompletionListener listener) {
        // Wraps the listener, which takes no arguments, in a MediaPlayer listener. A null listener
        // clears the callback instead of wrapping null.
        mediaPlayer.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion());
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // This overload and the one above share the MediaPlayer's single completion slot, so the
        // last call wins.
        mediaPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mediaPlayer.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }
}
