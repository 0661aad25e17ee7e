package lib.player;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

import lib.imedia.IMedia;

/**
 * What Player needs of a media player: the calls of android.media.MediaPlayer plus the media,
 * the playback speed, volume steps and whether it plays on another device.
 */
public interface MediaPlayerInterface {

    interface OnCompletionListener {
        void onCompletion();
    }

    void setMedia(IMedia media);

    void startPrepare();

    void prepareAsync();

    void prepare() throws IOException;

    void seekTo(int ms);

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    boolean isRemote();

    void setVolume(float left, float right);

    void volumeUpDown(boolean up);

    void setPlaybackSpeed(float speed);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setDataSource(String path) throws IOException;

    void setAudioStreamType(int streamType);

    void setWakeMode(Context context, int mode);
}
