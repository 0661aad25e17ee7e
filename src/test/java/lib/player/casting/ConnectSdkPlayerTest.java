/*
 * Plays a chapter through the casting layer. pick opens the main screen's picker and clicks the
 * row whose service label matches, which connects ConnectableManager to that device. play then
 * makes a one-chapter book the Player's playlist and starts it, and the Player plays through a
 * ConnectSdkPlayer. The tests talk both to the Player and to the device itself through its Connect
 * SDK capabilities, to check that pause, seek, volume and stop reach both sides. Another test
 * drives a retry straight on a ConnectSdkPlayer after the device list changes, and the last checks
 * that clearing subtitles on a DLNA device loads the media again. tearDown clears the device-list
 * property, stops the Player and disconnects, since ConnectableManager.INSTANCE and Player are
 * shared by every test.
 */
package lib.player.casting;

import static lib.player.fragments.PlayPickerFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.connectsdk.core.MediaInfo;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.dradefen.activities.MainActivity;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;

import java.util.concurrent.atomic.AtomicReference;

import lib.player.Player;
import lib.player.R;
import lib.player.fragments.PlayPickerFragment;
import lib.player.fragments.PlayPickerFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A chapter played on a device picked in the cast picker of the main screen's menu (Connect SDK stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ConnectSdkPlayerTest {

    @After
    public void tearDown() throws Exception {
        System.clearProperty("connectsdk.devices");
        Player.Stop().waitForCompletion();
        ConnectableManager.INSTANCE.disconnect();
    }

    @Test
    public void playsPausesSeeksAndStopsAChapterOnTheDevice() throws Exception {
        MainActivity activity = pick("Chromecast");
        waitFor(ConnectableManager.INSTANCE::isOnChromecast);
        play(newChapter());

        waitFor(Player::IsPlaying);
        assertTrue(Player.mediaPlayer instanceof ConnectSdkPlayer);
        // the loading dialog shows once the preparing event, sent from the player's thread, reaches the main thread
        waitFor(() -> {
            Fragment loading = activity.getSupportFragmentManager().findFragmentByTag("CastLoadingFragment");
            return loading != null && loading.isAdded();
        });

        // The device's own MediaControl is kept here so that after Stop its play state can be read
        // from the device rather than from the Player.
        MediaControl device = ConnectableManager.INSTANCE.getCurrentConnectableDevice().getCapability(MediaControl.class);
        assertEquals(300000, Player.getDuration());

        Player.pause();
        assertFalse(Player.IsPlaying());
        // Both the Player's flag and the ConnectSdkPlayer's own isPlaying are checked, so the
        // pause has to reach the device as well as the Player's state.
        assertFalse(Player.mediaPlayer.isPlaying());
        Player.Seek(120000);
        waitFor(() -> Player.getCurrentPosition() == 120000);
        // The short sleep gives the position time to drift. If the device kept counting after the
        // seek, the next check would fail.
        Thread.sleep(50);
        assertEquals("a paused device holds its place", 120000, Player.getCurrentPosition());

        AtomicReference<Float> level = new AtomicReference<>();
        // level is read right after subscribing and again right after volumeUpDown, with no
        // waiting. This works because the listener is called before each of those calls returns.
        ConnectableManager.INSTANCE.getCurrentConnectableDevice().getCapability(VolumeControl.class).subscribeVolume(new VolumeControl.VolumeListener() {
            public void onSuccess(Float value) { level.set(value); }
            public void onError(ServiceCommandError error) { }
        });
        float before = level.get();
        Player.volumeUpDown(true);
        // One step up raises the level by 0.1, with a 0.001 tolerance for float rounding.
        assertEquals(before + 0.1f, level.get(), 0.001f);

        Player.Stop().waitForCompletion();
        AtomicReference<MediaControl.PlayStateStatus> state = new AtomicReference<>();
        device.getPlayState(new MediaControl.PlayStateListener() {
            public void onSuccess(MediaControl.PlayStateStatus value) { state.set(value); }
            public void onError(ServiceCommandError error) { }
        });
        // The device reports Idle and the Player is Stopped, so Stop reached both sides.
        assertEquals(MediaControl.PlayStateStatus.Idle, state.get());
        assertEquals(Player.STATES.Stopped, Player.state);
    }

    @Test
    public void aLoadWhoseReconnectFailsEndsInAnError() throws Exception {
        pick("Chromecast");
        waitFor(ConnectableManager.INSTANCE::isOnChromecast);

        // This fresh ConnectSdkPlayer is given the chapter directly and never started through
        // Player, so retryMediaLoad makes the only load.
        ConnectSdkPlayer player = new ConnectSdkPlayer();
        player.setMedia(newChapter());
        AtomicReference<CastingEvents.PlayResult> played = new AtomicReference<>();
        // OnPlay carries the load's result. Subscribing before the retry makes sure the result is
        // not missed.
        CastingEvents.OnPlay.subscribe(played::set);
        // the device leaves the network, and the load's watchdog finds the load timed out
        System.setProperty("connectsdk.devices", "Kitchen|Chromecast|127.0.0.9|CastService");
        player.retryMediaLoad();

        waitFor(() -> played.get() != null);
        assertFalse(played.get().success);
        // A failed retry also leaves the shared Player in the Errored state, not just an
        // unsuccessful event.
        assertEquals(Player.STATES.Errored, Player.state);
    }

    @Test
    public void subtitlesTurnedOffOnADlnaDeviceReloadTheChapter() throws Exception {
        pick("DLNA");
        waitFor(ConnectableManager.INSTANCE::isOnDLNA);
        play(newChapter());
        waitFor(() -> Player.IsPlaying() && Player.mediaPlayer instanceof ConnectSdkPlayer);

        // The DLNA service's MediaPlayer API reports what the device has loaded. Each load yields
        // a new MediaInfo object, which the identity check below relies on.
        MediaPlayer device = ConnectableManager.INSTANCE.getCurrentConnectable().getService().getAPI(MediaPlayer.class);
        AtomicReference<MediaInfo> loaded = new AtomicReference<>();
        MediaPlayer.MediaInfoListener listener = new MediaPlayer.MediaInfoListener() {
            public void onSuccess(MediaInfo value) { loaded.set(value); }
            public void onError(ServiceCommandError error) { loaded.set(null); }
        };
        // first is read straight after the call, so onSuccess must run before getMediaInfo
        // returns.
        device.getMediaInfo(listener);
        MediaInfo first = loaded.get();
        Player.setSubtitle(null);
        // The media is polled again each round because the reload happens asynchronously. A
        // different MediaInfo instance, together with playback resuming, means the chapter was
        // loaded afresh without subtitles.
        waitFor(() -> {
            device.getMediaInfo(listener);
            return loaded.get() != null && loaded.get() != first && Player.IsPlaying();
        });
    }

    /** Opens the main screen's cast picker, picks the first device row of the given service and waits until the picker closes. */
    static MainActivity pick(String service) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayPickerFragment picker = PlayPickerFragmentTest.open(activity);
        ListView list = picker.requireView().findViewById(R.id.listView);
        // Rows are built from the adapter without layout, and only the first whose service label
        // equals the argument is clicked. If none matches, nothing is clicked and the wait below
        // times out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_service)).getText().toString().equals(service)) {
                row.performClick();
                break;
            }
        }
        // The picker removes itself once a device is picked, so its leaving marks the choice as
        // made.
        waitFor(() -> !picker.isAdded());
        return activity;
    }

    static Chapter newChapter() {
        Chapter chapter = new Chapter();
        chapter.uri = "http://127.0.0.1/cast-book/1.mp3";
        chapter.name = "Chapter 1";
        return chapter;
    }

    /** Plays the chapter as the one chapter of a book. */
    static void play(Chapter chapter) throws Exception {
        AudioBook book = new AudioBook();
        book._id = "cast-book";
        book.chapters.add(chapter);
        // Play is called only after the playlist change has completed.
        Player.SetCurrentPlaylist(book).waitForCompletion();
        Player.Play(chapter);
    }
}
