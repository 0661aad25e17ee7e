/*
 * Drives playback of a shared playlist through static state: one IPlaylist, the current IMedia,
 * one MediaPlayerInterface and a STATES value, plus a lazily created instance set up by
 * initialize(). Calls such as Play, PlayNext, PlayPrev and SyncCurrentMedia are wrapped in
 * CommandMessage objects and queued onto a dedicated handler thread, where ServiceHandler runs the
 * matching instance method one at a time. Stop, pauseAsync, Seek and setSubtitle run as background
 * tasks instead. Playing an item releases any old player, builds a new one and prepares it, then
 * seeks to the saved position and starts it once prepared. While playing, a repeating runnable
 * copies the position into the media and publishes it, and completion, error and audio-focus
 * callbacks move the state and advance the playlist.
 */
package lib.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.connectsdk.core.SubtitleInfo;

import io.reactivex.processors.PublishProcessor;

import java.util.HashMap;
import java.util.Random;

import lib.imedia.IMedia;
import lib.player.casting.ConnectSdkPlayer;
import lib.player.casting.ConnectableManager;
import lib.player.speedplayer.CustomMediaPlayer;
import lib.utils.Utils;

/**
 * Player.java
 * <p/>
 * Singleton
 * <p/>
 * first call initialize() once (or as much as you like)<br/>
 * once initialized, SetCurrentPlaylist(). Call Play() any time after.<br/>
 */
public class Player extends PlayerBase implements MediaPlayer.OnCompletionListener, MediaPlayerInterface.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = Player.class.getSimpleName();
	/**
	 * Pending play tasks keyed by each TaskCompletionSource's hashCode. Play(IMedia) adds an
	 * entry, the key travels in CommandMessage.hashCode, and the Play branch of ServiceHandler
	 * removes and completes it.
	 */
	public static HashMap<Integer, TaskCompletionSource> playTasks = new HashMap<>();

	public static IPlaylist playlist;
	public static IMedia media;
	/**
	 * Null whenever no player is bound; releaseMediaPlayer clears it together with media.
	 */
	public static MediaPlayerInterface mediaPlayer;
	public static PlaylistSettings Settings = new PlaylistSettings();

	public static Context Context;
	public static Class   VideoViewContainerClass;

	static Intent _broadcastIntent;
	static Task _playTask;

	private static Player _instance;
	private static Looper _serviceLooper;
	private static ServiceHandler _serviceHandler;
	static HandlerThread _thread;

	/**
	 * Set while progress ticks are scheduled. SendProgressUpdates treats it as the "already
	 * running" flag, and the runnable stops reposting once it is cleared.
	 */
	static Handler _progressHandler;
	/**
	 * Delay in milliseconds between progress ticks.
	 */
	public static int ProgressUpdatesInterval = 1000;

	public static PublishProcessor<IMedia> ProgressEvents = PublishProcessor.create();


	/**
	 * Written from the looper thread, from background tasks and from player callbacks, without
	 * locking.
	 */
	public static STATES state;

	public enum STATES {
		Queued, Preparing, Playing, Paused, Stopped, Errored
	}

	public static boolean isSubtitleOn;

	/**
	 * Creates the shared instance only on the first call. Later calls just replace the stored
	 * Context, which the wake mode, the Wi-Fi lock and toasts use.
	 */
	public static void initialize(Context context) {
		if (_instance == null) {
			_instance = new Player();
		}
		Player.Context = _context = context;
	}


	/**
	 * Starts the thread whose ServiceHandler runs queued commands in order. quitLooper tears it
	 * down, and the next sendCommand calls this again.
	 */
	private static void initLooper() {
		_thread = new HandlerThread("player-looper", 5);
		_thread.start();
		_serviceLooper = _thread.getLooper();
		_serviceHandler = new ServiceHandler(_serviceLooper);
	}

	enum Command {
		Play,
		PlayInList,
		PlaySingle,
		PlayAsVideo,
		Pause,
		PlayPrev,
		PlayNext,
		Stop,
		SendProgressUpdates, SyncCurrentMedia
	}

	static void sendCommand(Command cmd) {
		sendCommand(cmd, null);
	}

	private static <T> void sendCommand(Command cmd, T val) {
		sendCommand(cmd, val, 0);
	}

	/**
	 * Lazily rebuilds the looper thread, starts PlayerService when it isn't running, then posts
	 * the command. It is synchronized on the class, so two callers can't both build a looper.
	 * Failures are only logged, so the command is lost. hash is 0 when no play task waits on the
	 * result.
	 */
	private static synchronized <T> void sendCommand(Command cmd, T val, int hash) {
		try {
			if (_thread == null) initLooper();
			if (PlayerService.Instance == null) PlayerService.startService();

			CommandMessage<T> cmdMsg = new CommandMessage<>(cmd);
			cmdMsg.val = val;
			cmdMsg.hashCode = hash;
			Message msg = _serviceHandler.obtainMessage();
			msg.obj = cmdMsg;
			_serviceHandler.sendMessage(msg);
		} catch (Exception ex) {
			Log.e(TAG, "ERROR: " + ex.getMessage());
		}
	}

	/**
	 * Queues a start only when no progress handler exists, so repeated calls from resume and
	 * setMediaPrepared don't stack runnables.
	 */
	public static void SendProgressUpdates() {
		if (_progressHandler == null)
			sendCommand(Command.SendProgressUpdates, null);
	}

	/**
	 * Runs on the looper thread via ServiceHandler, so the new Handler binds to that thread's
	 * looper and the ticks run there. Clearing the old handler first keeps a single chain of
	 * ticks.
	 */
	private void sendProgressUpdates() {
		stopProgressUpdates();
		_progressHandler = new Handler();
		_progressHandler.postDelayed(_sendProgressUpdates, 0);
		Log.i(TAG, "sendProgressUpdates");
	}

	private static Runnable _sendProgressUpdates = new Runnable() {
		public void run() {
			// Each tick copies the live position into the current media, publishes it on
			// ProgressEvents, and reposts itself after ProgressUpdatesInterval ms while
			// _progressHandler is still set.
			IMedia m = GetCurrentMedia();
			if (m != null) {
				long pos = getCurrentPosition();
				// A zero reading, from no player or a failed query, leaves the stored position
				// untouched.
				if (pos > 0)
					m.position(pos);
				// Duration is re-queried only while it is still unknown, and only on ticks whose
				// whole-second position is odd. At 3500 ms, 3500/1000 = 3 and 3 % 2 = 1, so it
				// queries; at 4200 ms it skips.
				if (m.duration() == 0 && pos / 1000L %2 == 1)   // should happen every 2 secs
					m.duration(getDuration());
				ProgressEvents.onNext(m);
			}
			if (_progressHandler != null)
				_progressHandler.postDelayed(this, ProgressUpdatesInterval);
		}
	};

	/**
	 * Both steps sit inside the try, so a null handler (updates never started) is ignored.
	 */
	public static void stopProgressUpdates() {
		try{
			_progressHandler.removeCallbacks(_sendProgressUpdates);
			_progressHandler = null;
		} catch (Exception ex) {}
	}

	/**** METHODS ****/

	public static void setMediaPlayer(MediaPlayerInterface mp) throws Exception {
		// A player can be injected only while none is set; releaseMediaPlayer must clear the old
		// one first.
		if (mediaPlayer != null){
			throw new Exception("Player.mediaPlayer already set!");
		}
		mediaPlayer = mp;
	}

	/**
	 * Binds media to a player without preparing it. It records media as current, moves the
	 * playlist index to it, and reuses mediaPlayer if set or else builds one from
	 * MediaPlayerFactory. It then wires the completion, prepared and error callbacks and takes the
	 * wake and Wi-Fi locks. Returns true when the player is ready for a prepare call. On a null
	 * play URI or any exception it reports through setError and returns false.
	 */
	private boolean initMediaPlayer(final IMedia media) {
		logInfo(String.format("initMediaPlayer: %s/%s, %s",
				media.position(), media.duration(), media.title()));
		try {
			Player.media = media;
			playlist.ix(GetMediaIndex(media));
			final String playUri = media.getPlayUri();
			if (playUri != null) {
				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayerFactory.createMediaPlayer(media, Settings);
				}
				logInfo("MediaPlayerFactory: " + mediaPlayer.toString());

				//if custom player, set playback speed
				if (mediaPlayer instanceof CustomMediaPlayer) {
					mediaPlayer.setPlaybackSpeed(Settings.PlayBackSpeed);
					mediaPlayer.setOnCompletionListener((MediaPlayerInterface.OnCompletionListener) this);
				}
				else
					mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) this);

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mediaPlayer.setMedia(media);
				if (mediaPlayer instanceof ExoMediaPlayer && media.headers() != null)
					((ExoMediaPlayer) mediaPlayer).setDataSource(playUri);
				else
					mediaPlayer.setDataSource(playUri);

				// Hands off to onMediaPrepared. Any exception escaping it is published on
				// OnErroredEvents rather than through setError, so state is not moved to Errored.
				mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                    try {
                        onMediaPrepared(media);
                    } catch (Exception e) {
                        OnErroredEvents.onNext(new OnErrorResult(e, media));
                        logException(e);
                    }
                });
				mediaPlayer.setOnErrorListener(this);
				// The partial wake lock keeps the CPU running during playback with the screen off.
				// The Wi-Fi lock keeps the Wi-Fi radio active for streamed sources.
				mediaPlayer.setWakeMode(Context, PowerManager.PARTIAL_WAKE_LOCK);
				acquireWifiLock();

				if (mediaPlayer != null) {
                    Player.media = media;
					return true;
				}
				else {
					Exception ex = new Exception("Could not initialize: " + playUri);
					setError(ex, media);
				}
			} else {
				Exception ex = new Exception("Uri NULL!");
				setError(ex, media);
			}

		} catch (Exception e) {
		    setError(e, media);
        }
		return false;
	}


    /**
     * Runs when preparation finishes. It seeks to the media's saved position, so a replayed item
     * continues where it stopped and 0 starts from the beginning; it then starts playback and
     * marks the media prepared. Errors are only toasted and logged, without changing state.
     */
    static void onMediaPrepared(IMedia media) {
		try {
			Log.i(TAG, String.format("onMediaPrepared: %s/%s, %s",
					media.position(), media.duration(), media.title()));
			// The position is a long in milliseconds, cast to int for seekTo.
			mediaPlayer.seekTo((int) media.position());
			mediaPlayer.start();
			logInfo("Started");
			setMediaPrepared(media);
		} catch (Exception ex) {
			Utils.toast(Context, "onMediaPrepared: " + ex.getMessage());
			logException(ex);
		}
	}

	/**
	 * Also callable from outside this class. It starts progress updates, makes media current, and
	 * moves state to Playing. The playlist index is synced only when the media is in the playlist;
	 * GetMediaIndex returns -1 otherwise.
	 */
	public static void setMediaPrepared(IMedia media) {
		if (media == null) return;
		Log.i(TAG, String.format("setMediaPrepared: %s/%s, %s",
				media.position(), media.duration(), media.title()));
		SendProgressUpdates();
		Player.media = media;
		int ix = GetMediaIndex(media);
		if (ix >= 0) playlist.ix(ix);
		state = STATES.Playing;

		OnPreparedEvents.onNext(media);
		OnStateChangedEvents.onNext(media);
	}

	/**
	 * With a player present, the speed is always stored, and a CustomMediaPlayer applies it live.
	 * For other players the item is restarted only while playing. Because stop() releases the
	 * player and clears media, play() rebuilds from the playlist's current index. Nothing happens
	 * without a player.
	 */
	public static void SetPlaybackSpeed(float speed) {
		if (mediaPlayer != null) {
			logInfo("SetPlaybackSpeed(): " + speed);
			Settings.PlayBackSpeed = speed;
			if (mediaPlayer instanceof CustomMediaPlayer) {
				mediaPlayer.setPlaybackSpeed(Settings.PlayBackSpeed);
			} else if (_instance != null && IsPlaying()) { //if not CustomMediaPlayer, restart current media
				_instance.stop();
				_instance.play();
			}
		}
	}

	/**
	 * Set a new playlist (as IPlaylist)
	 **/
	public static Task SetCurrentPlaylist(IPlaylist playlist) {
		// The swap runs on a background thread, so Player.playlist changes only when the returned
		// task runs; commands issued earlier still see the old playlist. The current media and
		// index are not reset.
		logInfo("SetCurrentPlaylist(): " + playlist.id());
		return Task.callInBackground(() -> {
			Player.playlist = playlist;
			OnPlaylistChangedEvents.onNext(Player.playlist);
			return null;
		});
	}

	/**
	 * Queued on the looper; ServiceHandler also starts progress updates right after the sync.
	 */
	public static void SyncCurrentMedia(String mediaId) {
		sendCommand(Command.SyncCurrentMedia, mediaId);
	}

	/**
	 * Makes the playlist entry with mediaId current and binds a player to it without preparing or
	 * starting it. State becomes Playing when binding succeeds. Returns true whenever a playlist
	 * exists, match or not, and false without one.
	 */
	static boolean syncCurrentMedia(String mediaId) {
		if (playlist == null) return false;
		// Every entry with a matching id is processed, so with duplicate ids the last one ends up
		// bound.
		for (IMedia m : playlist.medias())
			if (m.id().equals(mediaId)) {
				Player.media = m;
				if (_instance.initMediaPlayer(m)) {
					SendProgressUpdates();
					state = STATES.Playing;
				}
				playlist.ix(GetMediaIndex(m));
				OnStateChangedEvents.onNext(m);
			}
		return true;
	}

	/**
	 * Moves only the playlist index. Because GetCurrentMedia prefers the media field, the new
	 * index takes effect only once media has been cleared, for instance by releaseMediaPlayer.
	 */
	public static boolean setCurrentMedia(String mediaId) {
		if (mediaId == null || playlist == null) return false;
		for (int i = 0; i < playlist.medias().size(); i++)
			if (mediaId.equals(playlist.medias().get(i).id())) {
				playlist.ix(i);
				return true;
			}
		return false;
	}

	/**
	 * Prefers the bound media, then falls back to the playlist entry at the current index. Returns
	 * null for a missing or empty playlist or an out-of-range index.
	 */
	public static IMedia GetCurrentMedia() {
		try {
			if (media != null) return media;
			if (playlist == null || playlist.medias() == null || playlist.medias().size() <= 0) return null;
			int ix = playlist.ix();
			if (ix >= 0 && ix < playlist.medias().size())
				return playlist.medias().get(ix);
		} catch (Exception ex) {
            logException(ex);
        }
		return null;
	}

	public static IMedia GetMediaByIndex(int ix) {
		if (playlist != null && playlist.medias().size() > 0 && ix >= 0 && ix < playlist.medias().size())
			return playlist.medias().get(ix);
		return null;
	}

	/**
	 * Matches by id rather than by reference. Returns the first match, or -1 when there is none or
	 * when playlist or m is null.
	 */
	public static int GetMediaIndex(IMedia m) {
		if (playlist != null && m != null)
			for (int i = 0; i < playlist.medias().size(); i++)
				if (playlist.medias().get(i).id().equals(m.id()))
					return i;
		return -1;
	}

	/**
	 * Restarts the existing player without preparing again. Returns false when there is no player
	 * or start throws.
	 */
	private boolean tryStart() {
		logInfo("tryStart()");
		if (mediaPlayer == null) return false;
		try {
			mediaPlayer.start();
			return true;
		} catch (Exception e) {
			logException(e);
		}
		return false;
	}

	public static void Play() {
		sendCommand(Command.Play);
	}

	/**
	 * A paused player on the same media is resumed in place, and the task completes at once with
	 * false. Otherwise the looper thread is torn down, dropping any commands still queued on it,
	 * and sendCommand starts a fresh one. The task completes once ServiceHandler has run play.
	 * Requires initialize() first.
	 */
	public static Task<Boolean> Play(IMedia media) {
		if (_instance.shouldResume(media)) {
			if (_instance.resume()) return Task.forResult(false);
		}
		_instance.quitLooper();

		TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
		playTasks.put(tcs.hashCode(), tcs);
		sendCommand(Command.Play, media, tcs.hashCode());
		return tcs.getTask();
	}

	/**
	 * Resumes when paused with media still bound. Otherwise it starts the current media from
	 * scratch, or does nothing when there is none.
	 */
	private void play() {
		Log.i(TAG, "play()");
		if (media != null && state == STATES.Paused)
			if (_instance.resume()) return;
		play(GetCurrentMedia());
	}

	/**
	 * Releasing the previous player also clears media; initMediaPlayer then binds the new one and
	 * startPrepare begins preparation. Playback actually starts later, in onMediaPrepared.
	 * setMediaSessionState(true) runs even when binding fails.
	 */
	private void play(final IMedia media) {
		if (media == null) return;
		state = STATES.Preparing;
		OnPreparingEvents.onNext(media);
		logInfo(String.format("play(media): %s/%s, %s, %s",
				media.position(), media.duration(), media.title(), media.getPlayUri()));
		stopProgressUpdates();
		releaseMediaPlayer();
		if(_instance.initMediaPlayer(media))
			mediaPlayer.startPrepare();
		setMediaSessionState(true);
	}

	/**
	 * Steps the index back without playing, wrapping from 0 to the last entry: with 3 entries,
	 * index 0 becomes 2. Clearing media first makes GetCurrentMedia follow the new index. A
	 * single-entry list keeps its index, and the state event carries null media.
	 */
	public static void movePrev() {
		logInfo("movePrev()");
		media = null;
		if (playlist != null && playlist.medias().size() > 1) {
			int ix = playlist.ix() == 0 ? playlist.medias().size() : playlist.ix();
			ix--;
			playlist.ix(ix);
			OnStateChangedEvents.onNext(media);
		}
	}

	/**
	 * Steps forward without playing, wrapping with modulo: with 3 entries, index 2 becomes (2 + 1)
	 * % 3 = 0.
	 */
	public static void moveNext() {
		logInfo("moveNext()");
		media = null;
		if (playlist != null && playlist.medias().size() > 0) {
			int ix = (playlist.ix() + 1) % playlist.medias().size();
			playlist.ix(ix);
			OnStateChangedEvents.onNext(media);
		}
	}

	public static void PlayPrev() {
		logInfo("PlayPrev()");
		sendCommand(Command.PlayPrev);
	}

	/**
	 * Runs on the looper thread. Releasing the player clears media, so play() uses the newly
	 * selected index instead of resuming. Needs at least two entries, and wraps from the first to
	 * the last.
	 */
	public void playPrev() {
		logInfo("playPrev()");
		if (_instance == null) return;
		releaseMediaPlayer();
		try {
			if (playlist != null && playlist.medias().size() > 1) {
				if (playlist.ix() == 0)
					playlist.ix(playlist.medias().size() - 1);
				else
					playlist.ix(playlist.ix() - 1);
				_instance.play();
			}
		} catch (Exception e) {
			setError(e, media);
		}
	}

	public static void PlayNext() {
		logInfo("PlayNext()");
		sendCommand(Command.PlayNext);
	}

	/**
	 * The player is released first, even when Continuous is off. Shuffle picks a uniformly random
	 * index, possibly the current one, and restarts that entry from 0. Otherwise the next
	 * unfinished entry is chosen; when none remains, it returns with the player still released.
	 * With ResumePosition off, the chosen entry restarts from 0.
	 */
	private void playNext() {
		logInfo("begin playNext()");
		releaseMediaPlayer();
		if (playlist != null && Settings.Continuous) {
			if (Settings.Shuffle && playlist.medias().size() > 1) {
				logInfo("shuffling");
				int r = new Random().nextInt(playlist.medias().size());
				playlist.ix(r);
				GetCurrentMedia().position(0);
			} else {
				int ix = findNextUnPlayedIx();
                if (ix < 0) return;
				playlist.ix(ix);
			}
			// This local media shadows the field, so the event in the else branch carries null.
			IMedia media = GetMediaByIndex(playlist.ix());
			if (media != null) {
				if (!Settings.ResumePosition) media.position(0);
				PlayerBase.logInfo("playNext: " + media.title());
				play(media);
			} else {
				OnStateChangedEvents.onNext(media);
			}
		}
	}

	/**
	 * media must be non-null. Returns true only for a paused, still-bound player holding the same
	 * id.
	 */
	private boolean shouldResume(IMedia media) {
		boolean resume = state == STATES.Paused && mediaPlayer != null && Player.media != null && media.id().equals(Player.media.id());
		logInfo("shouldResume(): " + resume + " : " + media.title());
		return resume;
	}

	/**
	 * Returns the index of the next entry that IsMediaComplete does not count as finished, or -1.
	 * With Repeat it scans each entry once, wrapping, and checks the current one last: size 4 at
	 * index 2 checks 3, 0, 1, 2. Without Repeat it looks only at later entries.
	 */
	private int findNextUnPlayedIx() {
		int ix = -1;
		if (playlist != null && playlist.medias().size() > 0) {
			int size = playlist.medias().size();
			if (Settings.Repeat) {
				for (int i = 0; i < size; i++) {
					int x = (playlist.ix() + i + 1) % size;
					if (!IsMediaComplete(playlist.medias().get(x))) {
						ix = x;
						break;
					}
				}
			} else {
				for (int i = playlist.ix() + 1; i < size; i++) {
					if (!IsMediaComplete(playlist.medias().get(i))) {
						ix = i;
						break;
					}
				}
			}
		}
		logInfo("findNextUnPlayedIx(): " + ix);
		return ix;
	}

	public static void pauseAsync() {
		Task.callInBackground(() -> {
			pause();
			return null;
		});
	}

	/**
	 * State becomes Paused and the events fire even without a player. Progress ticks stop and the
	 * service leaves the foreground.
	 */
	public static void pause() {
		logInfo("pausing");
		try {
			if (mediaPlayer != null)
				mediaPlayer.pause();
			state = STATES.Paused;
			OnPausedEvents.onNext(media);
			OnStateChangedEvents.onNext(media);
			stopProgressUpdates();
			PlayerService.stopForeground();
			_instance.setMediaSessionState(false);
		} catch (Exception e) {
			logInfo(e);
		}
	}

	/**
	 * The returned task lets callers chain work after teardown, as setSubtitle does.
	 */
	public static Task Stop() {
		return Task.callInBackground(() -> {
			if (_instance != null) {
				_instance.stop();
			}
			return null;
		});
	}

	/**
	 * setMediaPosition must run before releaseMediaPlayer, which nulls both player and media;
	 * otherwise the reached position is lost. The looper thread is also shut down, and the finally
	 * block sets Stopped even if teardown throws.
	 */
	private void stop() {
		logInfo("stopping");
		this.stopProgressUpdates();
		setMediaPosition();
		try {
			releaseMediaPlayer();
			OnStateChangedEvents.onNext(media);
			quitLooper();
			releaseWifiLock();

			Log.i(Player.class.getSimpleName(),"stopped");
		} catch (Exception ex) {
			logException(ex);
		} finally {
			state = STATES.Stopped;
		}
	}

	/**
	 * Any messages still queued are discarded when the looper quits. The next sendCommand sees
	 * _thread null and builds a new thread.
	 */
	private void quitLooper() {
		_serviceHandler = null;
		if (_serviceLooper != null) {
			_serviceLooper.quit();
			_serviceLooper = null;
		}
		if (_thread != null) {
			_thread.quit();
			_thread = null;
		}
	}

	/**
	 * Restarts the bound player in place. SendProgressUpdates skips its request when a progress
	 * handler already exists.
	 */
	private boolean resume() {
		logInfo("resuming");
		if (tryStart()) {
			state = STATES.Playing;
			this.SendProgressUpdates();
			OnStateChangedEvents.onNext(media);
			setMediaSessionState(true);
			return true;
		}
		return false;
	}

	/**
	 * Like play(media), but leaves state and preparing events untouched and does not stop progress
	 * updates.
	 */
	public static void PlayVideo(IMedia media) {
		releaseMediaPlayer();
		if (_instance.initMediaPlayer(media)) mediaPlayer.startPrepare();
	}

	/**
	 * Uses prepareAsync instead of startPrepare; the prepared callback set by initMediaPlayer
	 * still starts playback.
	 */
	private void playAudio(final IMedia media) {
		try {
			logInfo(String.format("begin playAudio(%s)", media.getPlayUri()));
			if(initMediaPlayer(media)) mediaPlayer.prepareAsync();
		} catch (Exception ex) {
			setError(ex, media);
		}
	}


	/**** UTILS ****/

	public static boolean IsMediaComplete(IMedia media) {
		// An item counts as finished within 30 seconds of its end: duration 600000 and position
		// 575000 leave 25000 ms, so it is complete. An unknown duration or a zero position always
		// counts as unfinished.
		boolean isComplete = media != null && media.position() > 0 && media.duration() > 0 &&
				(media.duration() - media.position()) <= 30000;
		if(isComplete)
			logInfo(String.format("IsMediaComplete: %s/%s %s", media.position(),
					media.duration(), media.title()));
		return isComplete;
	}

	/**
	 * The target is the stored position minus the skip in milliseconds, passed to Seek without
	 * clamping. Both Rewind and Forward need a bound media and a playlist.
	 */
	public static void Rewind() {
		if (media == null || playlist == null) return;
		long to = media.position() - Settings.SkipBackMs;
		Seek(to);
	}

	public static void Forward() {
		if (media == null || playlist == null) return;
		long to = media.position() + Settings.SkipForwardMs;
		Seek(to);
	}

	/**
	 * Seeks on a background thread, then stores the target as the media's position; time is cast
	 * to int for the player. Nothing happens without a player or a current media.
	 */
	public static void Seek(long time) {
		Task.callInBackground(() -> {
			if (mediaPlayer != null) {
				IMedia media = GetCurrentMedia();
				if (media == null) return null;
				try {
					Log.i(TAG, "Seek: " + time);
					mediaPlayer.seekTo((int) time);
					media.position(time);
				} catch (Exception ex) {
					logException(ex);
				}
			}
			return null;
		});
	}

	/**
	 * Works on a background thread, and only for a ConnectSdkPlayer with playlist, player and
	 * media all bound. Over DLNA the subtitle is stored on the media, and the item is stopped and
	 * replayed. Otherwise the cast player sets it directly, isSubtitleOn records whether a
	 * subtitle is now active, and a toast reports the result.
	 */
	public static void setSubtitle(SubtitleInfo subtitle) {
		Task.callInBackground(() -> {
			// Before use, the subtitle's url2 is replaced by the current media's own subtitle
			// value.
			if (subtitle != null)
				subtitle.url2 = media.subTitle();
			if (isQueued() && mediaPlayer instanceof ConnectSdkPlayer) {
				if (ConnectableManager.INSTANCE.isOnDLNA()) {
					// Captured before Stop, since stop() releases the player and clears
					// Player.media.
					IMedia media = Player.media;
					media.subTitle(subtitle != null ? subtitle.url2 : null);
					Stop().continueWith(task -> {             //have to reload current media
						Play(media);
						return null;
					});
				} else
					((ConnectSdkPlayer)mediaPlayer).setSubtitle(subtitle)
						.continueWith(task -> {
							isSubtitleOn = task.getResult() && subtitle != null;
							OnStateChangedEvents.onNext(media);
							if (task.getResult() ) {
								if (subtitle != null)
									Utils.toast(_context,"subtitle on");
								else
									Utils.toast(_context,"subtitle off");
							} else
								Utils.toast(_context,"subtitle could not be set");
							return null;
						});
			}
			return null;
		});
	}

    public static void volumeUpDown(boolean up) {
        if (mediaPlayer != null)
            mediaPlayer.volumeUpDown(up);
    }

	/**
	 * Maps vol on a logarithmic curve to 1 - ln(50 - vol) / ln(50). vol 0 gives 0, vol 25 gives
	 * about 1 - 3.22/3.91 = 0.18, and vol 49 gives 1. Both channels get the same gain.
	 */
	public static void setVolume(int vol) {
		if (mediaPlayer != null) {
			Log.i(TAG,"setVolume: " + vol);
			float x = (float) (Math.log(50 - vol) / Math.log(50));
			float volume = 1 - x;
			mediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Only moves the stored position forward, so a lower or zero reading never erases saved
	 * progress. Only a positive player duration replaces the stored one.
	 */
	private static void setMediaPosition() {
		try {
			IMedia m = GetCurrentMedia();
			if (m == null || mediaPlayer == null) return;
			long pos = getCurrentPosition();
			if (pos > m.position())
				m.position(pos);
			long d = mediaPlayer.getDuration();
			if (d > 0) m.duration(d);
			logInfo(String.format("setMediaPosition: %s/%s", m.position(), m.duration()));
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Returns the stored position in ms, first refreshing it when the player's reading is ahead of
	 * it and within the known duration. Returns -1 when there is no current media. While the
	 * duration is still 0, no reading passes, so the stored value is returned unchanged.
	 */
	public static long GetCurrentPosition() {
		IMedia m = Player.GetCurrentMedia();
		if (m != null) {
			if (mediaPlayer != null)
				try {
					long pos = getCurrentPosition();
					if (pos > m.position() && pos <= m.duration())
						m.position(pos);
				} catch (Exception ex) {
					logException(ex);
				}
			return m.position();
		}
		return -1;
	}

	/**
	 * Raw player position; 0 when there is no player or the query throws.
	 */
	public static long getCurrentPosition() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getCurrentPosition();
			} catch (Exception ex) {
				logInfo(ex);
				return 0;
			}
		}
		return 0;
	}
	/**
	 * Same 0 fallback as getCurrentPosition.
	 */
	public static long getDuration() {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getDuration();
			} catch (Exception ex) {
				logInfo(ex);
				return 0;
			}
		}
		return 0;
	}


	public static boolean IsPreparing() {
		return state == STATES.Preparing;
	}

	public static boolean IsPlaying() {
		try {
			return state == STATES.Playing;
		} catch (Exception ex) {
			logInfo(ex);
		}
		return false;
	}

	/**
	 * True only when the bound media has this id and state is Playing; id must be non-null.
	 */
	public static boolean IsPlaying(String id) {
		return media != null && id.equals(media.id()) && (state == STATES.Playing || IsPlaying());
	}

	public static boolean isQueued() {
		return playlist != null && mediaPlayer != null && media != null;
	}

	public static boolean isQueued(String id) {
		return media != null && media.id().equals(id);
	}

	/**
	 * State switches to Stopped at once, before the background task releases the player and fires
	 * the canceled events.
	 */
	public static void CancelCommand() {
        state = STATES.Stopped;
		try {
			Task.callInBackground(()-> {
				releaseMediaPlayer();
				OnCanceledEvents.onNext(media);
				OnStateChangedEvents.onNext(media);
				logInfo("command canceled");
				return null;
			});
		} catch (Exception ex) {
			logInfo(ex);
		}
	}

	/**
	 * stop() can throw in some player states, so its failure is ignored before release. Listeners
	 * are detached first, so prepare and error callbacks no longer reach this class. Clearing
	 * media makes GetCurrentMedia fall back to the playlist index. Does nothing when no player is
	 * bound.
	 */
	public static void releaseMediaPlayer() {
		Log.i(TAG,"releaseMediaPlayer");
		try {
			if (mediaPlayer != null) {
				try{
					mediaPlayer.stop();
				} catch (Exception ex) {}
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.release();
				mediaPlayer = null;
				if (media != null) {
					OnStateChangedEvents.onNext(media);
				}
				media = null;
			}
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/**
	 * Reports the end of playback as if the player had completed; does nothing before
	 * initialize().
	 */
	public static void setPlayCompletion() {
		if (_instance != null)
			_instance.onCompletion();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onCompletion();
	}

    /**
     * The item counts as finished when the player is a TextPlayer or IsMediaComplete agrees. It
     * then marks the position at the end, releases the Wi-Fi lock, advances via playNext when
     * Continuous is set, and publishes the finished item. Otherwise the completion is taken as
     * premature and the same item is replayed from its saved position.
     */
    @Override
    public void onCompletion()
    {
		try {
			if (media == null) return;
			// A text player calls this only at the end of its text, whatever its duration says:
			// the text is read, not cut short.
			boolean textEnded = mediaPlayer instanceof TextPlayer;
			if (textEnded && media.duration() == 0) media.duration(mediaPlayer.getDuration());
			if (textEnded || IsMediaComplete(media)) {
				_onCompleteRetries = 1;
				// Kept because playNext releases the player and clears or replaces media.
				IMedia r = media;
				if (media.duration() > 0) media.position(media.duration());
				releaseWifiLock();
				if (Settings.Continuous)
					playNext();
				stopProgressUpdates();
				OnPlayCompletedEvents.onNext(r);
			} else if (--_onCompleteRetries >= 0)
				this.play(media);
			// After playNext, media is the next item, or null when none was started.
			OnStateChangedEvents.onNext(media);
		} catch (Exception ex) {
			Utils.toast(_context, "onCompletion() " + ex.getMessage());
        }
    }

	/**
	 * Replays allowed for premature completions; reset to 1 on each real completion.
	 */
	static int _onCompleteRetries = 1;

    /**
     * Captures media first, since releaseMediaPlayer clears it. A local player is released, while
     * a remote one is kept and the error is treated as handled. Code -38 also returns as handled
     * without setError. Other codes go to setError and return false; for android.media.MediaPlayer
     * this triggers onCompletion, which returns early because media is null.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
		IMedia media = Player.media;
		if (Player.mediaPlayer != null && !Player.mediaPlayer.isRemote())
			releaseMediaPlayer();
        String errortxt = String.format("mediaPlayer.onError: arg1=%s, arg2=%s", what, extra);
        logInfo(errortxt);
		if (what == -38 || (Player.mediaPlayer != null && Player.mediaPlayer.isRemote())) return true;
		setError(new Exception(errortxt), media);
		return false;
    }

	/**
	 * Marks Errored and publishes the error but leaves the player bound.
	 */
	public static void setError(Exception ex, IMedia media) {
		Log.i(TAG,"setError");
		state = STATES.Errored;
		releaseWifiLock();
		OnErroredEvents.onNext(new OnErrorResult(ex, media));
		OnStateChangedEvents.onNext(media);
		logException(ex);
	}

	/**
	 * set WifiLock
	 **/
	static WifiManager.WifiLock _wifiLock;
	/**
	 * Releasing any held lock first keeps to one lock. It then takes a high-performance Wi-Fi lock
	 * through the Context from initialize(); failures are printed and ignored.
	 */
	static void acquireWifiLock () {
		try {
			releaseWifiLock();
			_wifiLock = ((WifiManager) Context.getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "_wifiLock");
			_wifiLock.acquire();
			Log.i(TAG, "WifiLock: acquire");
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Only a lock that is currently held is released, so repeated calls do nothing extra.
	 */
	static void releaseWifiLock() {
		try {
			if(_wifiLock != null && _wifiLock.isHeld()) {
				_wifiLock.release();
				Log.i(TAG, "WifiLock: release");
			}
		}catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * GAIN rebuilds a released player from the current media, or starts one that isn't playing,
	 * then restores full volume. LOSS stops and releases the player. Both transient losses,
	 * including the ducking one, pause it. Exceptions, such as from a missing player, are logged.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		try
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					logInfo("AUDIOFOCUS_GAIN");
					if (mediaPlayer == null)
					{
						if(initMediaPlayer(GetCurrentMedia())) mediaPlayer.prepareAsync();    // go from scratch
					}
					else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
					mediaPlayer.setVolume(1.0f, 1.0f);
					break;
				case AudioManager.AUDIOFOCUS_LOSS://We have lost focus. Stop Playback and Release Media Player
					logInfo("AUDIOFOCUS_LOSS");
					if (mediaPlayer.isPlaying()) mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					releaseWifiLock();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://Lost focus for a short time, but it's ok to keep playing at an attenuated level
					logInfo("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					if (mediaPlayer.isPlaying()) mediaPlayer.pause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://We have lost focus for a short time, pause playback and keep Resources
					logInfo("AUDIOFOCUS_LOSS_TRANSIENT");
					if (mediaPlayer.isPlaying()) mediaPlayer.pause();
					break;
			}
		}
		catch (Exception ex)
		{
			logException(ex);
		}
	}


	/**
	 * Runs queued commands one at a time on the player-looper thread. SyncCurrentMedia falls into
	 * SendProgressUpdates on purpose. Pause and Stop hand off to background tasks, so they don't
	 * stay ordered with later commands. A Play task completes right after play returns, before
	 * preparation ends, with true when state isn't Errored at that moment. Exceptions are logged
	 * and later messages still run.
	 */
	private static final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper) {
			super(looper);
        }

		@Override
		public void handleMessage(Message msg) {
			try {
				CommandMessage<?> cmd = (CommandMessage<?>) msg.obj;
				Log.i(TAG, "CMD: " + cmd.cmd + " VAL: " + cmd.val);
				switch (cmd.cmd) {
					case SyncCurrentMedia:
						_instance.syncCurrentMedia((String) cmd.val);
						// falls through: progress updates start after syncing
					case SendProgressUpdates:
						_instance.sendProgressUpdates();
						break;
					case Pause:
						Player.pauseAsync();
					break;
					case PlayPrev:
						_instance.playPrev();
						break;
					case PlayNext:
						_instance.playNext();
						break;
					case Stop:
						Player.Stop();
						break;
					case Play:
						if (cmd.val == null)
							_instance.play();
						else
							_instance.play((IMedia) cmd.val);
						TaskCompletionSource tcs = playTasks.remove(cmd.hashCode);
						if (tcs != null) tcs.trySetResult(state != STATES.Errored);
						break;
					case PlayAsVideo:
						Player.PlayVideo((IMedia) cmd.val);
						break;
				}
			} catch (Exception ex) {
				Log.e(TAG,"ERROR ServiceHandler: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
			}
		}
	}
	/**
	 * Carries one command, its optional argument and the playTasks key, which is 0 when no task
	 * waits.
	 */
	static class CommandMessage<T> {
		public CommandMessage(Command cmd) {this.cmd=cmd;}
		public CommandMessage(Command cmd,T val) {this.cmd=cmd; this.val=val;}
		Command cmd;
		public T val;
		public int hashCode;
	}
}
