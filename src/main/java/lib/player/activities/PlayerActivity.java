/*
 * Shows the media that Player currently holds, with transport buttons, a seek bar, a description
 * web view and a sleep timer label. UpdatePlayer redraws the screen at creation, on resume, and
 * whenever Player emits a state-change or preparing event. Those subscriptions and a once-a-minute
 * time-tick receiver exist only between onResume and onPause. The buttons call Player's static
 * methods, while dragging the seek bar changes only the media's stored position until the touch
 * ends. Progress is shown on a 0 to 100 scale computed from position and duration in milliseconds.
 */
package lib.player.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import lib.imedia.IMedia;
import lib.player.Player;
import lib.player.PlayerUtils;
import lib.player.R;
import lib.player.SleepTimer;
import lib.thumbnail.Thumbnail;
import lib.utils.Utils;

import rx.subscriptions.CompositeSubscription;

public class PlayerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    static final int PROGRESS_MAX = 1000;
    /**
     * Step for the rewind and forward buttons, multiplied by 1000 to match positions in
     * milliseconds.
     */
    public static int SkipSeconds = 15;
    /**
     * When false, UpdatePlayer leaves the thumbnail image untouched.
     */
    public boolean loadThumbnail = true;
    protected Menu _menu;

    protected View _rootView;
    protected ImageButton _btnSleep;
    protected ImageButton _btnFavorite;
    protected ImageView _background;
    protected ImageView _thumbnail;
    protected IMedia _media;
    CompositeSubscription _compositeSubscription;

    /**
     * ACTION_TIME_TICK arrives once a minute and refreshes the remaining sleep-timer minutes; it
     * is registered only while the screen is resumed.
     */
    private BroadcastReceiver _sleepBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(() -> updateSleepTimer());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A new composite is made on each resume, because onPause unsubscribes the old one and an
        // unsubscribed composite cannot take new subscriptions.
        _compositeSubscription = new CompositeSubscription();
        _compositeSubscription.add(
                Player.OnStateChangedEvents.subscribe(
                        mediaFile -> runOnUiThread(() -> UpdatePlayer())));
        // The preparing subscription is a disposable, wrapped here so that unsubscribing the
        // composite also disposes it; UpdatePlayer posts to the UI thread itself, so no extra hop
        // is needed.
        _compositeSubscription.add(rx.subscriptions.Subscriptions.create(
                Player.OnPreparingEvents.subscribe(mediaFile -> UpdatePlayer())::dispose));

        registerReceiver(_sleepBroadcastReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
        // Redraws at once so changes made while paused show without waiting for an event.
        UpdatePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume, since unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(_sleepBroadcastReceiver);
        _compositeSubscription.unsubscribe();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);
        bindViews();

        setupButtonListeners();

        UpdatePlayer();
    }

    void bindViews() {
        _rootView = findViewById(R.id.root);
        _background = findViewById(R.id.background);
        _thumbnail = findViewById(R.id.thumbnail);
        _btnFavorite = findViewById(R.id.button_favorite);
        _btnSleep = findViewById(R.id.button_sleep);
    }

    private void updateSleepTimer() {

        // Shows nothing once the timer is zero or below.
        if (SleepTimer.Minutes > 0) {
            ((TextView) findViewById(R.id.text_timer))
                    .setText("sleep timer: " + SleepTimer.Minutes);
        } else {
            ((TextView) findViewById(R.id.text_timer)).setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player_action, menu);
        _menu = menu;
        // Item 0 goes to onUpdateStar only once a media is known; the hook is empty here so that
        // subclasses can override it.
        if (_media != null)
            onUpdateStar(_menu.getItem(0));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sleep) {
            CharSequence menuItems[] = new CharSequence[]{
                    "10 minutes",
                    "15 minutes",
                    "30 minutes",
                    "45 minutes",
                    "60 minutes",
                    "90 minutes",
                    "120 minutes",

            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Sleep Timer");
            // Indexed by the chosen row, so it must hold the same values in the same order as
            // menuItems; e.g. row 2 sets 30 minutes.
            final int[] minutes = new int[]{10, 15, 30, 45, 60, 90, 120};
            builder.setItems(menuItems, (dialog, which) -> {
                SleepTimer.setTimer(minutes[which]);
                updateSleepTimer();
            });
            builder.show();
        } else if (id == android.R.id.home) {
            finish();
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    protected void onUpdateStar(MenuItem starMenuItem) {

    }

    private void setupButtonListeners() {

        findViewById(R.id.button_prev).setOnClickListener(v -> {
            // if position > 10 seconds: seek to zero,
                    // otherwise change to previous track
                    if (_media != null && _media.position() > 10000L) {

                        _media.position(0L);
                        Player.Seek(0L);
                        if (!Player.IsPlaying())
                            UpdatePlayer();
                    } else if (Player.IsPlaying()) {
                        Player.PlayPrev();
                    } else {
                        Player.movePrev();
                    }
                }
        );
        findViewById(R.id.button_rew).setOnClickListener(v -> {
                    // The value is not clamped here; e.g. at 5000 ms rewinding asks Player.Seek
                    // for -10000.
                    long seekTo = Player.GetCurrentPosition() - SkipSeconds * 1000;
                    Player.Seek(seekTo);
                }
        );
        findViewById(R.id.button_play).setOnClickListener(v -> {
                    Player.Play();
                    // The buttons are swapped at once rather than after a state event;
                    // UpdatePlayer sets them again from Player's state.
                    findViewById(R.id.button_play).setVisibility(View.INVISIBLE);
                    findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
                    Utils.toast(this, "starting playback...");
                }
        );
        findViewById(R.id.button_pause).setOnClickListener(v -> {
                    Player.pauseAsync();
                    findViewById(R.id.button_play).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_pause).setVisibility(View.INVISIBLE);
                }
        );
        findViewById(R.id.button_forward).setOnClickListener(v -> {
                    // No upper bound is applied here either.
                    long seekTo = Player.GetCurrentPosition() + SkipSeconds * 1000;
                    Player.Seek(seekTo);
                }
        );


        findViewById(R.id.button_next).setOnClickListener(v -> {
                    if (Player.IsPlaying()) {
                        Player.PlayNext();
                    } else {
                        Player.moveNext();
                    }
                }
        );
        findViewById(R.id.button_repeat).setOnClickListener(v -> {
        }
        );
        findViewById(R.id.button_shuffle).setOnClickListener(v -> {
        }
        );

        findViewById(R.id.button_sleep).setOnClickListener(v ->
                PlayerUtils.openSleepTimer(this)
        );
    }

    /**
     * Safe to call from any thread, since the work is posted to the UI thread, and errors are
     * swallowed. Double division means a zero duration does not throw: 0/0 gives NaN, which casts
     * to 0.
     */
    public void UpdateProgress(IMedia media) {

        runOnUiThread(() -> {
                    try {
                        ((SeekBar) findViewById(R.id.seekBar))
                                .setProgress((int) (media.position() * 1.0d / media.duration() * 100.0d));
                        ((TextView) findViewById(R.id.text_chrono))
                                .setText(PlayerUtils.formatProgress(media.position(), media.duration()));
                    } catch (Exception ex) {
                    }
                }
        );
    }

    public void UpdatePlayer() {
        runOnUiThread(() -> {
                    try {
                        // Read again on every call, so _media follows Player's current item; when
                        // there is none, the screen keeps what it showed.
                        _media = Player.GetCurrentMedia();
                        if (_media == null) return;
                        View rootView = findViewById(R.id.root);
                        // The root view's tag holds the last thumbnail string, so the image is
                        // reloaded only when that string changes.
                        if (rootView.getTag() == null || !rootView.getTag().equals(_media.thumbnail())) {
                            rootView.setTag(_media.thumbnail());

                            String thumbnail = _media.thumbnail();

                            if (loadThumbnail) {

                                Thumbnail.loadRounded(thumbnail,
                                        R.drawable.ic_rss, _thumbnail);
                            }
                        }

                        // set title
                        TextView title = findViewById(R.id.text_title);
                        // Comparing first avoids resetting an unchanged title.
                        if (!title.getText().equals(_media.title()))
                            title.setText(_media.title());

                        // Without a date the description is not shown either; the date and
                        // description are joined with a line break that also works as HTML.
                        String text = _media.date() == null
                                ? ""
                                : (_media.date().toLocaleString() + "\n<br />"
                                + _media.description());
                        Utils.loadWebView((WebView) findViewById(R.id.webView), text);


                        // Preparing counts as playing for the play/pause swap.
                        if (!Player.IsPlaying() && !Player.IsPreparing()) {
                            findViewById(R.id.button_play).setVisibility(View.VISIBLE);
                            findViewById(R.id.button_pause).setVisibility(View.INVISIBLE);
                        } else {
                            findViewById(R.id.button_play).setVisibility(View.INVISIBLE);
                            findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
                        }

                        ((TextView) findViewById(R.id.text_chrono))
                                .setText(PlayerUtils.formatProgress(_media.position(), _media.duration()));
                        ((SeekBar) findViewById(R.id.seekBar))
                                .setProgress((int) (_media.position() * 1.0d / _media.duration() * 100.0d));


                        updateSleepTimer();
                    } catch (Exception e) {
                        // Any failure during the redraw is shown as a toast with the exception
                        // message.
                        Utils.toast(this, e.getMessage());
                    }
                }
        );
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && _media != null) {
            // Inverse of the displayed scale: with a duration of 120000 ms, progress 25 gives
            // 30000 ms, which UpdatePlayer shows back as 25.
            int value = (int) (progress * 1.0d / 100.0d * _media.duration());
            // While dragging, only the media's stored position changes; the player seeks when the
            // touch ends.
            _media.position(value);
            ((TextView) findViewById(R.id.text_chrono))
                    .setText(PlayerUtils.formatProgress(_media.position(), _media.duration()));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A paused player is not sought, so the dragged value remains only in the media's stored
        // position.
        if (Player.IsPlaying())
            Player.Seek(_media.position());
    }
}
