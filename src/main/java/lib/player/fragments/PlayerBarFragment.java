/*
 * Drives a playback control bar showing the current media's title, position, duration, seek bar,
 * play/pause icon and equalizer animation, and forwards taps to the static Player. In onResume it
 * subscribes to Player's state, progress, preparing, prepared, playlist, error and cancel streams;
 * each handler reaches the UI thread and calls UpdatePlayer or UpdateProgress, and onPause clears
 * all of these subscriptions. The seek bar uses a 0..1000 scale that is converted to and from the
 * media position in milliseconds. Starring, star display and button enabling are empty hooks for
 * subclasses.
 */
package lib.player.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import lib.imedia.IMedia;
import lib.player.Player;
import lib.player.PlayerUtils;
import lib.player.R;
import lib.theme.Theme;
import lib.utils.Utils;

import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseButton;
import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseDrawable;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class PlayerBarFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Seek bar scale; for example, a position of 30000 in a duration of 120000 maps to 250.
     */
    static final int PROGRESS_MAX = 1000;
    /**
     * Holds the RxJava 1 subscriptions (state, error, cancel), while _compositeDisposable holds
     * the RxJava 2 ones; both are created in onResume and cleared in onPause.
     */
    CompositeSubscription _compositeSubscription;
    CompositeDisposable _compositeDisposable;
    protected TextView text_position, text_duration;
    public boolean loadThumbnail = true;
    protected ImageView thumbnail, image_subtitle;
    protected TextView textTitle;
    protected MaterialPlayPauseButton button_play;
    protected ImageButton button_star;
    protected ImageButton button_back, button_rew;
    protected ImageButton button_ff, button_next;
    protected SeekBar seekBar;

    /**
     * Cached current media, refreshed in onCreateView and UpdatePlayer; the rewind, forward, back
     * and seek handlers read it.
     */
    protected IMedia _media;
    protected View rootView;
    protected EqualizerView equalizer;
    /**
     * When onPlay is set it replaces Player.Play; onPause runs after Player.pause.
     */
    public Action1<IMedia> onPause;
    public Action1<IMedia> onPlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        findViews(inflater, container);

        rootView.findViewById(R.id.relativeLayout).setBackgroundColor(Utils.getThemeColor(getContext(), R.attr.colorPrimary));
        setupButtonListeners();

        _media = Player.GetCurrentMedia();
        if (_media != null) {
            updateSeekBar(_media.position(), _media.duration());
        }
        seekBar.setOnSeekBarChangeListener(this);
        return rootView;
    }

    void findViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_player_bar, container, false);

        text_position = rootView.findViewById(R.id.text_position);
        text_duration = rootView.findViewById(R.id.text_duration);
        thumbnail = rootView.findViewById(R.id.thumbnail);
        textTitle = rootView.findViewById(R.id.text_title);
        button_star = rootView.findViewById(R.id.button_star);

        seekBar = rootView.findViewById(R.id.seekBar);

        button_play = rootView.findViewById(R.id.button_play);

        // Theme colors are applied only while an activity is attached.
        if (getActivity() != null) {
            int themeColor = Theme.INSTANCE.getActionColor(getActivity());
            text_position.setTextColor(themeColor);
            text_duration.setTextColor(themeColor);

            seekBar.getProgressDrawable().setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            button_play.setColorFilter(themeColor);
        }

        button_ff = rootView.findViewById(R.id.button_ff);
        button_next = rootView.findViewById(R.id.button_next);

        button_back = rootView.findViewById(R.id.button_back);
        button_rew = rootView.findViewById(R.id.button_rew);

        equalizer = rootView.findViewById(R.id.equalizer_view);
        equalizer.stopBars();
    }

    private void UpdateProgress(IMedia media) {
        // ProgressEvents is subscribed without observeOn, so this may run off the UI thread and
        // after the fragment detaches; hence the guards and the runOnUiThread.
        if (!isAdded())
            return;

        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            updateSeekBar(media.position(), media.duration());
            updatePlayTimes(media.position(), media.duration());
        });
    }

    protected void updatePlayTimes(long position, long duration) {
        text_position.setText(PlayerUtils.formatPlayTime(position));
        text_duration.setText(PlayerUtils.formatPlayTime(duration));
    }

    protected void updateSeekBar(long position, long duration) {
        if (seekBar != null) {
            // A duration of 0 gives Infinity for a positive position, which casts to
            // Integer.MAX_VALUE (clamped by the bar to its max); 0/0 gives NaN, which casts to 0.
            seekBar.setProgress((int) (1.0 * position / duration * PROGRESS_MAX));
        }
    }

    public void ResetPlayer() {
        rootView.post(() -> {
            equalizer.stopBars();
            thumbnail.setImageDrawable(null);
            textTitle.setText("");
            updatePlayTimes(0, 0);
            // A duration of 1 keeps the ratio at 0/1 = 0 and avoids 0/0.
            updateSeekBar(0, 1);
            button_star.setImageResource(R.drawable.ic_star_off);
        });
    }

    public void UpdatePlayer() {
        // Before onCreateView has run there are no views to update.
        if (rootView == null)
            return;

        // Posting to the root view puts the work on the UI thread whatever thread calls this.
        rootView.post(() -> {
            try {
                _media = Player.GetCurrentMedia();
                if (_media == null) {
                    ResetPlayer();
                    return;
                }

                if (!textTitle.getText().equals(_media.title())) {
                    textTitle.setText(_media.title());
                }

                updatePlayTimes(_media.position(), _media.duration());
                updateSeekBar(_media.position(), _media.duration());

                // Preparing counts as playing, so the pause icon shows while media is still
                // starting.
                if (!Player.IsPlaying() && !Player.IsPreparing()) {
                    button_play.setState(MaterialPlayPauseDrawable.State.Play);
                } else {
                    button_play.setState(MaterialPlayPauseDrawable.State.Pause);
                }


                if (Player.IsPlaying()) {
                    equalizer.animateBars();
                } else {
                    equalizer.stopBars();
                }

                onUpdateStar(button_star);

            } catch (Exception ex) {
                Utils.toast(getActivity(), ex.getMessage());
            }
        });
    }

    public synchronized void OnPlaylistChanged() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            UpdatePlayer();
        });
    }

    /**
     * The icon state decides the action: a Play icon means the media is paused, so the tap starts
     * it.
     */
    public void onPlayPause() {
        if (Player.GetCurrentMedia() == null) {
            Utils.toast(getActivity(), "nothing queued");
            return;
        }

        if (button_play.getState() == MaterialPlayPauseDrawable.State.Play) {
            button_play.setState(MaterialPlayPauseDrawable.State.Pause);
            if (onPlay != null) {
                onPlay.call(_media);
            } else {
                Player.Play();
            }
        } else {
            button_play.setState(MaterialPlayPauseDrawable.State.Play);
            Player.pause();
            if (onPause != null) {
                onPause.call(_media);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        _compositeSubscription = new CompositeSubscription();
        _compositeDisposable = new CompositeDisposable();
        _compositeSubscription.add(Player.OnStateChangedEvents
                .subscribe(result -> {
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(() -> {
                        UpdatePlayer();
                    });
                }));
        _compositeDisposable.add(Player.ProgressEvents
                .onBackpressureDrop()
                .subscribe(this::UpdateProgress));

        // Refreshes the bar immediately so it does not wait for the first event.
        UpdatePlayer(); // initial update

        _compositeDisposable.add(Player.OnPreparingEvents
                .onBackpressureDrop()
                .subscribe(result -> {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            UpdatePlayer();
                            // Set after UpdatePlayer so the placeholder overrides the real title;
                            // buttons stay disabled until a prepared, error or cancel event.
                            textTitle.setText("(starting playback...)");
                            setEnableButtons(false);
                            equalizer.stopBars();
                        });
                }));
        _compositeDisposable.add(Player.OnPreparedEvents
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> setEnableButtons(true)));
        _compositeDisposable.add(Player.OnPlaylistChangedEvents
                .onBackpressureLatest()
                .subscribe(iMedia -> OnPlaylistChanged()));

        _compositeSubscription.add(Player.OnErroredEvents
                .subscribe(arr -> {
                    Activity activity = getActivity();
                    if (activity == null)
                        return;

                    activity.runOnUiThread(() -> {
                        UpdatePlayer();
                        setEnableButtons(true);
                    });
                }));
        _compositeSubscription.add(Player.OnCanceledEvents
                .subscribe(iMedia -> {
                    // Runs on the emitting thread, which is acceptable because UpdatePlayer posts
                    // its own work to the view.
                    UpdatePlayer();
                    setEnableButtons(true);
                }));
        setEnableButtons(true);
    }

    protected void onStarClicked(View view) {
    }

    protected void onUpdateStar(ImageButton button_star) {
    }

    /**
     * Empty here and package-private, so only classes in this package can override it.
     */
    void setEnableButtons(boolean isEnabled) {
    }

    @Override
    public void onPause() {
        super.onPause();
        _compositeSubscription.clear();
        _compositeDisposable.clear();
    }

    protected void setupButtonListeners() {
        // Rewind does nothing unless playing, and shows a toast when no media is cached.
        button_rew.setOnClickListener(v -> {
            if (!Player.IsPlaying()) {
                return;
            }
            if (_media != null) {
                Player.Rewind();
            } else {
                Utils.toast(getContext(), "cannot seek for this format");
            }
        });
        button_rew.setFocusable(false);

        button_play.setOnClickListener(v -> onPlayPause());

        button_ff.setOnClickListener(v -> {
            if (!Player.IsPlaying()) {
                return;
            }
            if (_media != null) {
                Player.Forward();
            } else {
                Utils.toast(getContext(), "cannot seek for this format");
            }
        });
        button_ff.setFocusable(false);

        // While playing, the next item starts; otherwise moveNext is called instead.
        button_next.setOnClickListener(v -> {
            if (Player.IsPlaying()) {
                Player.PlayNext();
            } else {
                Player.moveNext();
            }
        });
        button_next.setFocusable(false);

        // restart the current media if past 5 seconds, otherwise go to the previous one
        button_back.setOnClickListener(v -> {
            if (_media != null && _media.position() > 5000) {
                // Both the media object and the player are reset to 0; UpdatePlayer is called
                // directly only when not playing.
                _media.position(0);
                Player.Seek(0);
                if (!Player.IsPlaying())
                    UpdatePlayer();
            } else {
                if (Player.IsPlaying()) {
                    Player.PlayPrev();
                } else {
                    Player.movePrev();
                }
            }
        });
        button_back.setFocusable(false);

        button_star.setOnClickListener(view -> {
            onStarClicked(view);
        });
        thumbnail.setOnClickListener(v -> {
        });
        thumbnail.setFocusable(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int relativeProgress, boolean fromUser) {
        if (fromUser) {
            IMedia media = Player.GetCurrentMedia();
            if (media != null) {
                // Converts bar progress back to milliseconds; for example, 250 of 1000 with a
                // duration of 120000 gives 30000. Only the labels change during a drag, and the
                // player seeks on release.
                media.position((int) (1.0 * relativeProgress / PROGRESS_MAX * media.duration()));
                updatePlayTimes(media.position(), media.duration());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!Player.IsPlaying()) {
            return;
        }
        // The seek happens only while playing and for media longer than 10 s, using the position
        // set during the drag.
        if (_media != null && _media.duration() > 10000) {
            Player.Seek(Player.GetCurrentMedia().position());
        } else {
            Utils.toast(getContext(), "cannot seek for this format");
        }
    }
}
