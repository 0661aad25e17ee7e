/*
 * Keeps a started Android service running alongside playback. On creation it subscribes to the
 * player's state and preparing events so that every change rebuilds the notification. It also sets
 * up a media session, requests audio focus and registers the phone-state listener. The context
 * stored by initialize and the running instance are static, so initialize must run before
 * startService, and static helpers such as updateNotification and StopService act through
 * Instance. Media-button intents are turned into Player calls in onStartCommand, and onDestroy
 * undoes the setup from onCreate.
 */
package lib.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import bolts.Task;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.Callable;

import lib.imedia.IMedia;
import lib.player.receivers.PhoneState;
import lib.thumbnail.Thumbnail;
import lib.utils.Utils;

import rx.subscriptions.CompositeSubscription;

public class PlayerService extends Service
{
	/**
	 * Set in onCreate and cleared to null by StopService; updateNotification, stopForeground and
	 * isRunning read it, so they do nothing or report false until the system has created the
	 * service.
	 */
	public static PlayerService Instance;

	public static Class<?> PendingIntentActivity;
	/**
	 * Stored by initialize; startService silently does nothing while this is null, and toasts and
	 * SleepTimer.setTimer also read it.
	 */
	static Context _context;
	static MediaSessionCompat _mediaSession;
	/**
	 * Focus changes are ignored, but the same listener object must reach abandonAudioFocus in
	 * onDestroy so that the request made in setupMediaSession is the one released.
	 */
	final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {};

	private final static String TAG = PlayerService.class.getSimpleName();

	CompositeSubscription compositeSubscription;
	CompositeDisposable compositeDisposable;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	public static void initialize(Context context){ _context = context;}

	public static void startService(){
		Log.i(TAG, "startService()");

		if (_context != null) {
			Intent intent = new Intent(_context, PlayerService.class);
			// An empty action matches no case in onStartCommand's switch, so this start only makes
			// sure the service is created and gets START_REDELIVER_INTENT back.
			intent.setAction("");
			_context.startService(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Instance = this;

		compositeSubscription = new CompositeSubscription();
		compositeDisposable = new CompositeDisposable();

		// With backpressure drop, events the subscriber has not requested are discarded rather
		// than buffered; each event that gets through schedules one background notification
		// rebuild.
		compositeSubscription.add(Player.OnStateChangedEvents.onBackpressureDrop()
				.subscribe(state -> {
					updateNotification();
				}));

		compositeDisposable.add(Player.OnPreparingEvents.onBackpressureDrop().subscribe(preparing -> {
			updateNotification();
		}));

		setupMediaSession();
		// A ringing call pauses playback while the player runs, and its end resumes it.
		PhoneState.registerPhoneStateListener(this);

		Log.i(TAG, "onCreate");
	}

	void setupMediaSession(){
		try {
			// Any failure while building the session or requesting focus is caught and shown as a
			// toast, which can leave _mediaSession null; setMediaSessionState checks for that.
			_mediaSession = new MediaSessionCompat(this, "MediaSessionCompat");
			_mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
					MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

			_mediaSession.setCallback(new MediaSessionCallback());

			// The initial state is paused at position 0 and speed 0, and play/pause is the only
			// action offered to media buttons and controllers.
			_mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
					.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
					.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());

			//assume retaining playback focus
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);

			_mediaSession.setActive(true);
		} catch (Exception e) {
			Utils.toast(_context, e.getMessage());
		}
	}

	/**
	 * Re-activates the session on every call and reports position 0 either way; the speed argument
	 * is 1 while playing and 0 while paused.
	 */
	public void setMediaSessionState(boolean playing) {
		try {
			if (_mediaSession != null) {
				_mediaSession.setActive(true);
				if (playing)
					_mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
						.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
						.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
				else
					_mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
							.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
							.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
			}
		} catch (Exception e) {
			Utils.toast(_context, e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i(TAG, "onStartCommand");
		if (intent != null) {
			// Only ACTION_MEDIA_BUTTON is handled; any other action, and any unhandled key,
			// returns START_REDELIVER_INTENT.
			switch (intent.getAction())
			{
            case Intent.ACTION_MEDIA_BUTTON :
			{
				// getIntExtra yields -1 when the extra is absent, and -1 matches no case, so it
				// falls to the default branch.
				int keyCode = intent.getIntExtra(Intent.EXTRA_KEY_EVENT, -1);
				Log.i(TAG, "handling keyCode: " + keyCode);
				switch (keyCode) {
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
						// All four keys toggle playback. A headset hook press while playing pauses
						// and returns START_NOT_STICKY, so the system will not restart the service
						// after killing it. The same press while paused plays and returns
						// START_STICKY.
						if (Player.IsPlaying()) {
							Player.pause();
							return START_NOT_STICKY;
						} else {
							Player.Play();
							Utils.toast(_context, "starting playback...");
							return START_STICKY;
						}
					}
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						Utils.toast(_context, "starting playback...");
						Player.PlayNext();
						return START_STICKY;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						Utils.toast(_context, "starting playback...");
						Player.PlayPrev();
						return START_STICKY;

					case KeyEvent.KEYCODE_MEDIA_REWIND:
				        Player.Rewind();
						return START_STICKY;

					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
						Player.Forward();
						return START_STICKY;

					case KeyEvent.KEYCODE_MEDIA_STOP:
					case KeyEvent.KEYCODE_MEDIA_CLOSE:
						// Stop and close tear down the player, sleep timer and service through
						// StopService, so nothing is left to restart.
						StopService();
						return START_NOT_STICKY;

					default : return START_REDELIVER_INTENT;
				}
			}
			}
		}
		return START_REDELIVER_INTENT;
	}

	public static void updateNotification() {
		// Runs on a Bolts background thread. It loads a 100 by 100 thumbnail of the current media
		// and posts notification id 1 through startForeground. When the player is not playing, the
		// foreground state is dropped again but the notification stays visible.
		Task.callInBackground(() -> {
			if (Instance != null) {
				IMedia media = Player.GetCurrentMedia();
				if (media != null) {
					Bitmap thumb = Thumbnail.bitmap(Instance, media.thumbnail(), R.drawable.ic_item, 100, 100);
					Instance.startForeground(1, PlayerNotification2.createNotification(Instance, thumb, media));

					if (!Player.IsPlaying()) {
						stopForeground();
					}
				}
			}
			return null;
		});
	}

	public static void stopForeground()
	{
		// Passing false keeps the notification on screen while letting the service leave the
		// foreground state.
		if (Instance != null)
			Instance.stopForeground(false);
	}
	
	private void startForegroundAndNotification(){
		Task.callInBackground(new Callable<Object>(){
			@Override
			public Object call() throws Exception {
				Thread.sleep(2000);
				return null;
			}
		});
	}
	
	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() 
    {
		// A failure in any cleanup step skips the steps after it and only prints the trace, but
		// super.onDestroy still runs.
		try {
			compositeSubscription.clear();
			compositeDisposable.clear();
			PhoneState.unregisterPhoneStateListener(this);
			_mediaSession.release();
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
			Log.i(TAG, "onDestroy");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	public static void StopService(){
		// Stops the player and cancels the sleep timer first so that no tick or event restarts
		// playback. Clearing Instance then makes isRunning return false and turns
		// updateNotification into a no-op.
		Log.i(TAG, "StopService()");
		Player.Stop();
		SleepTimer.clearTimer();
		if (Instance != null) {
			Instance.stopForeground(true);
			Instance.stopSelf();
			Instance.onDestroy();
			Instance = null;
		}
		PlayerNotification2.cancel();
	}
	
	/**
	 * Reports only whether Instance is set, which happens in onCreate and is undone by
	 * StopService.
	 */
	public static boolean isRunning(){
		if (Instance != null)
			return true;
		return false;
	}
}
