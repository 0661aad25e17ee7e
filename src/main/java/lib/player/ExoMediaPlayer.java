/*
 * Adapts ExoPlayer's SimpleExoPlayer to the app's MediaPlayerInterface. The constructor builds the
 * player on the main thread, and setMedia must come before prepare, which reads media. prepare
 * turns the media into an HLS or progressive source; for http urls the data source carries the
 * media's headers. Control calls are posted to the main thread and drop any exception, while
 * position and duration are read there with a one-second wait. The end of playback is forwarded to
 * the completion listener, and player errors go to Player.setError.
 */
package lib.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import bolts.Task;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lib.imedia.IMedia;
import lib.utils.ContentTypeResolver;
import lib.utils.ThreadUtil;

public class ExoMediaPlayer implements MediaPlayerInterface {

    public IMedia media;

    public SimpleExoPlayer simpleExoPlayer;

    MediaPlayer.OnCompletionListener onCompletionListener;

    MediaPlayer.OnPreparedListener onPreparedListener;

    @Override
    public void setMedia(IMedia media) {
        this.media = media;
    }

    public ExoMediaPlayer() {

        // The player and its listener are created inside this posted block, so simpleExoPlayer is
        // only set once the block has run on the main thread.
        ThreadUtil.runOnMain(() -> {

            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            // Extension renderers are off, so only the built-in decoders are used.
            simpleExoPlayer = new SimpleExoPlayer.Builder(Player._context, new DefaultRenderersFactory(Player._context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF))
                    .setTrackSelector(trackSelector).build();

            simpleExoPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Only the ENDED state is acted on. It calls the completion listener with a
                    // null MediaPlayer, since there is none here.
                    if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                        if (onCompletionListener != null) onCompletionListener.onCompletion(null);
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Errors go to Player.setError with whatever media is set when the error
                    // arrives.
                    Player.setError(error, media);

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });

        });
    }

    @Override
    public void startPrepare() {

        prepareAsync();
        // After preparing, a video media opens the video container activity when one is
        // configured. FLAG_ACTIVITY_NEW_TASK lets that start come from a non-activity context.
        if (Player.VideoViewContainerClass != null && ContentTypeResolver.isVideo(media.type())) {
            Intent intent = new Intent(Player.Context, Player.VideoViewContainerClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Player.Context.startActivity(intent);
        }

        Player.ProgressUpdatesInterval = 1000;
    }

    @Override
    public void prepareAsync() {
        try {
            prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void prepare() throws IOException {

        // onPrepared fires right after the source is handed to the player, not when ExoPlayer
        // reports it ready, and again with a null MediaPlayer.
        ThreadUtil.runOnMain(() -> {
            MediaSource mediaSource = createMediaSource();
            simpleExoPlayer.prepare(mediaSource);

            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(null);
            }
        });
    }


    MediaSource createMediaSource() {

        DataSource.Factory dataSourceFactory = createDataSource();

        MediaSource mediaSource;
        // HLS media get an HlsMediaSource so their playlists are followed; everything else goes
        // through ProgressiveMediaSource. Both read media.getPlayUri() through the same data
        // source factory.
        if (media.isHls()) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(media.getPlayUri()));
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(media.getPlayUri()));
        }

        return mediaSource;
    }

    DataSource.Factory createDataSource() {

        // The default user agent is derived from the context with the name app. For http and https
        // uris it may be replaced from the media headers.
        String userAgent = Util.getUserAgent(Player.Context, "app");
        if (media.getPlayUri().toLowerCase().startsWith("http")) {

            if (media.headers() != null) {
                // Only the exact spellings User-Agent and user-agent are checked, in that order,
                // so a header written USER-AGENT leaves the default agent in place.
                if (media.headers().containsKey("User-Agent")) {
                    userAgent = media.headers().get("User-Agent");
                } else if (media.headers().containsKey("user-agent")) {
                    userAgent = media.headers().get("user-agent");
                }
            }

            DefaultHttpDataSourceFactory httpDataSourceFactory
                    = new DefaultHttpDataSourceFactory(userAgent);

            if (media.headers() != null) {
                // Every header, the user agent included, becomes a default request property. It is
                // therefore sent on each request the factory's sources make, HLS segment requests
                // included.
                for (Map.Entry<String, String> kv : media.headers().entrySet()) {
                    httpDataSourceFactory.getDefaultRequestProperties().set(kv.getKey(), kv.getValue());
                }
            }

            return httpDataSourceFactory;
        } else {
            // Non-http uris, such as local paths, use DefaultDataSourceFactory, which picks a
            // file, asset or content source by scheme. Media headers are not applied here.
            return new DefaultDataSourceFactory(Player.Context, userAgent, new DefaultBandwidthMeter());
        }
    }

    @Override
    public void seekTo(int ms) {

        // Like the other control calls, the seek runs later on the main thread, and any exception
        // it raises is discarded.
        ThreadUtil.runOnMain(() -> {
            try {
                simpleExoPlayer.seekTo(ms);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void volumeUpDown(boolean increase) {

    }

    @Override
    public void start() {
        ThreadUtil.runOnMain(() -> {
            try {
                simpleExoPlayer.setPlayWhenReady(true);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void reset() {
        ThreadUtil.runOnMain(() -> {
            try {
                // stop(true) also clears the media and position, unlike stop() below, which keeps
                // them.
                simpleExoPlayer.stop(true);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void release() {
        ThreadUtil.runOnMain(() -> {
            try {
                simpleExoPlayer.release();
            } catch (Exception e) {
            }
        });
    }

    @Override
    public long getCurrentPosition() {

        // The position is read on the UI thread executor while the caller waits up to one second.
        // On timeout getResult is null and unboxing it throws, so the catch returns 0, as it does
        // for any other failure.
        Task<Long> task = Task.call(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return simpleExoPlayer.getCurrentPosition();
            }
        }, Task.UI_THREAD_EXECUTOR);
        try {
            task.waitForCompletion(1, TimeUnit.SECONDS);
            return task.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    @Override
    public void pause() {

        ThreadUtil.runOnMain(() -> {
            try {
                simpleExoPlayer.setPlayWhenReady(false);
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void stop() {

        ThreadUtil.runOnMain(() -> {
            try {
                simpleExoPlayer.stop();

            } catch (Exception e) {
            }
        });
    }

    @Override
    public void setOnCompletionListener(MediaPlayerInterface.OnCompletionListener onCompletionListener) {

        // Wraps the interface listener in a MediaPlayer listener, so both overloads share the one
        // field that the ENDED handler calls.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onCompletionListener.onCompletion();
            }
        });
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {

        this.onCompletionListener = onCompletionListener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {

        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {

    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it stays true while buffering, and after playback
        // ends, until pause is called.
        return simpleExoPlayer.getPlayWhenReady();
    }

    @Override
    public void setVolume(float left, float right) {

        // Only the left value is used, since the player has a single volume.
        simpleExoPlayer.setVolume(left);
    }

    @Override
    public long getDuration() {

        Task<Long> task = Task.call(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Read the same way as the position, with the same one-second wait and 0 on
                // failure.
                return simpleExoPlayer.getDuration();
            }
        }, Task.UI_THREAD_EXECUTOR);
        try {
            task.waitForCompletion(1, TimeUnit.SECONDS);
            return task.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }


    @Override
    public void setDataSource(String path) throws IOException {

    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public void setAudioStreamType(int streamType) {

    }

    @Override
    public void setWakeMode(Context context, int mode) {

    }

    @Override
    public void setPlaybackSpeed(float speed) {


    }
}
