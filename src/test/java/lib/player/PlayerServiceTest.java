/*
 * Drives PlayerService through Robolectric: Player.Play asks Android to start the service, and the
 * test takes that intent and builds the service from it. It then sends commands and events and
 * checks Player's static state. setUp loads a new book at 1.5 speed. tearDown stops playback and
 * clears Player.playlist and PlayerService.Instance, which are static and would otherwise carry
 * into the next test. One test goes through notification buttons, media keys and closing; the
 * other checks how call states pause and resume playback.
 */
package lib.player;

import static com.dradefen.activities.PlayBookTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dradefen.activities.PlayBookTest;
import com.dradefen.classes.AudioBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The player service: started by the first command, its notification, its buttons and media keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    AudioBook book;

    @Before
    public void setUp() throws Exception {
        book = PlayBookTest.newBook();
        Player.Settings.PlayBackSpeed = 1.5f;
        Player.SetCurrentPlaylist(book).waitForCompletion();
    }

    @After
    public void tearDown() throws Exception {
        Player.Stop().waitForCompletion();
        Player.playlist = null;
        PlayerService.Instance = null;
    }

    /** What the notification's buttons send (PlayerNotification2). */
    static Intent button(int keyCode) {
        // A notification button carries the bare key code as an int extra.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyCode);
    }

    static Intent key(int keyCode) {
        // A media key carries a KeyEvent for the press under the same extra, unlike button's plain
        // int.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void notificationButtonsAndMediaKeysControlThePlayer() throws Exception {
        Player.Play(book.chapters.get(0));
        // Robolectric records started services instead of running them, so the intent Play sent is
        // taken here and passed to buildService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        PlayerService service = Robolectric.buildService(PlayerService.class, started).create().get();
        waitFor(() -> Player.IsPlaying(book.chapters.get(0).uri));
        // Pushing the current media through the state events lets the test wait for the service's
        // foreground notification.
        Player.OnStateChangedEvents.onNext(Player.media);
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);

        service.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_PLAY), 0, 1); // toggles: pauses
        assertEquals(Player.STATES.Paused, Player.state);
        service.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_PLAY), 0, 2);
        waitFor(() -> Player.IsPlaying());
        service.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD), 0, 3);
        // Skipping forward is waited on until the position reaches 15000, and rewinding until it
        // drops back below that.
        waitFor(() -> Player.getCurrentPosition() >= 15000);
        service.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_REWIND), 0, 4);
        waitFor(() -> Player.getCurrentPosition() < 15000);
        service.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_NEXT), 0, 5);
        // The next-track command moves playback to the book's second chapter.
        waitFor(() -> Player.IsPlaying(book.chapters.get(1).uri));

        // media keys: the session's callback and the manifest's receiver (an ordered broadcast)
        new MediaSessionCallback().onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(Player.STATES.Paused, Player.state);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(key(KeyEvent.KEYCODE_MEDIA_PLAY), null);
        waitFor(() -> Player.IsPlaying());

        service.onStartCommand(button(KeyEvent.KEYCODE_MEDIA_CLOSE), 0, 6);
        waitFor(() -> Player.state == Player.STATES.Stopped);
        // Closing stops the player and clears the static instance.
        assertNull(PlayerService.Instance);
        // isStoppedBySelf is true only when the service called stopSelf, so a null here fails the
        // check.
        assertNotNull(shadowOf(service).isStoppedBySelf() ? service : null);
        AudioManager audio = service.getSystemService(AudioManager.class);
        // The listener given up must be the one audio focus was requested with, so closing hands
        // focus back.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aRingingCallPausesPlaybackUntilTheCallEnds() throws Exception {
        Player.Play(book.chapters.get(0));
        Robolectric.buildService(PlayerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        waitFor(() -> Player.IsPlaying(book.chapters.get(0).uri));
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // The pause is checked without waiting, so it has already happened by the time
        // setCallState returns.
        assertEquals(Player.STATES.Paused, Player.state);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        waitFor(() -> Player.IsPlaying());

        // paused by the user before the call: it stays paused
        Player.pause();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        Thread.sleep(500); // a resume would be under way on the player's thread
        waitFor(() -> true);
        // A pause the user made before the call is not undone when the call ends.
        assertEquals(Player.STATES.Paused, Player.state);
    }
}
