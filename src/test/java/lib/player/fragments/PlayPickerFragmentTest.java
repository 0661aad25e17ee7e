/*
 * Exercises the cast picker. open clicks the main screen's cast menu item and waits until the
 * picker lists six rows, and row builds each adapter row to find one by its title. waitFor, which
 * the other casting and fragment tests import, runs the main looper and polls a condition for up
 * to five seconds. The tests connect, disconnect and go back to the phone, survive a discovery
 * error, pair with a PIN, handle a failed connect and its report, and change which service kinds
 * are scanned. tearDown clears the device-list property and disconnects the shared
 * ConnectableManager.INSTANCE.
 */
package lib.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.airplay.AirPlayHttpConnection;
import com.dradefen.activities.MainActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import lib.player.R;
import lib.player.casting.Connectable;
import lib.player.casting.ConnectableManager;
import lib.player.casting.DiscoveryUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cast picker, opened from the main screen's menu, over the Connect SDK stand-in's devices (R.array.connectsdk_devices: 5 devices, 6 services). */
@RunWith(RobolectricTestRunner.class)
public class PlayPickerFragmentTest {
    MainActivity activity;
    FragmentManager fm;
    /**
     * Holds the last value given to onPicked. Each open resets it to the string "none", so a test
     * can tell "never called" apart from a null pick, which is what a disconnect gives.
     */
    final AtomicReference<Object> picked = new AtomicReference<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        System.clearProperty("connectsdk.devices");
        ConnectableManager.INSTANCE.disconnect();
    }

    /**
     * Each round first idles the main looper so posted work runs, then checks the condition. After
     * 5000 ms of wall-clock time it fails with "timed out", and the 20 ms sleeps give background
     * threads time to progress.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    PlayPickerFragment open() throws InterruptedException {
        picked.set("none");
        PlayPickerFragment picker = open(activity);
        // The callback is attached after the picker has opened, so only picks made from now on are
        // recorded.
        picker.onPicked = picked::set;
        return picker;
    }

    /** The picker as the main screen's menu opens it, once it lists the stand-in's devices. */
    public static PlayPickerFragment open(MainActivity activity) throws InterruptedException {
        FragmentManager fm = activity.getSupportFragmentManager();
        shadowOf(activity).clickMenuItem(R.id.action_cast);
        waitFor(() -> fm.findFragmentByTag("PlayPickerFragment") != null);
        PlayPickerFragment picker = (PlayPickerFragment) fm.findFragmentByTag("PlayPickerFragment");
        // The wait is for the full row count, not just a non-null list, so no test picks from a
        // half-filled list.
        waitFor(() -> picker.listView != null && picker.listView.getAdapter().getCount() == 6);
        return picker;
    }

    /** The row the picker shows for a device, as its adapter builds it. */
    public static View row(PlayPickerFragment picker, String name) {
        ListView list = picker.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_title)).getText().toString().equals(name)) return row;
        }
        // A missing row fails the test here instead of returning null to the caller.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listsConnectsDisconnectsAndGoesBackToThePhone() throws Exception {
        PlayPickerFragment picker = open();
        assertEquals("Chromecast", ((TextView) row(picker, "Living Room").findViewById(R.id.text_service)).getText().toString());

        row(picker, "Living Room").performClick();
        // After a successful connect, onPicked receives a Connectable and the picker closes
        // itself.
        waitFor(() -> picked.get() instanceof Connectable && !picker.isAdded());
        assertTrue(ConnectableManager.INSTANCE.isConnected());
        assertTrue(ConnectableManager.INSTANCE.isOnChromecast());
        assertTrue(((Connectable) picked.get()).getDevice().isConnected());

        PlayPickerFragment second = open();
        second.getView().findViewById(R.id.button_disconnect).performClick();
        // A disconnect reports a null pick, which differs from the "none" that open set.
        waitFor(() -> picked.get() == null);
        assertFalse(ConnectableManager.INSTANCE.isConnected());

        PlayPickerFragment third = open();
        third.getView().findViewById(R.id.button_play_local).performClick();
        // Choosing the phone still reports a Connectable, this one for local playback, while
        // ConnectableManager stays unconnected.
        waitFor(() -> picked.get() instanceof Connectable);
        assertTrue(ConnectableManager.INSTANCE.isOnLocal());
        assertFalse(ConnectableManager.INSTANCE.isConnected());
    }

    @Test
    public void aDiscoveryErrorLeavesThePickerOpen() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // RxJava's global handler collects errors that no subscriber handles, so the list stays
        // empty only if the picker's subscription dealt with the discovery error.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            PlayPickerFragment picker = open();
            DiscoveryUtil.INSTANCE.getOnDevicesChanged().onError(new IllegalStateException("discovery failed"));
            waitFor(() -> picker.listView.getAdapter().getCount() == 6);
            assertTrue(errors.toString(), errors.isEmpty());
            assertTrue(picker.isAdded());
        } finally {
            RxJavaPlugins.reset();
            // An RxJava processor that has received onError is terminated for good, so a fresh
            // PublishProcessor is installed for later tests. reset above restores the default
            // error handler.
            DiscoveryUtil.INSTANCE.setOnDevicesChanged(PublishProcessor.create());
        }
    }

    @Test
    public void appleTvPairsWithThePinItShows() throws Exception {
        PlayPickerFragment picker = open();
        row(picker, "Apple TV").performClick();
        // The wait needs both a MaterialDialog and an input field, so it passes over any other
        // dialog shown earlier.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null);
        MaterialDialog pin = (MaterialDialog) ShadowDialog.getLatestDialog();
        pin.getInputEditText().setText("1234");
        pin.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> picked.get() instanceof Connectable);
        assertTrue(ConnectableManager.INSTANCE.isOnAppleTV());
        // Pairing leaves the token in AirPlayHttpConnection's static field, and the wait below
        // checks that the picker keeps the same token.
        assertNotNull(AirPlayHttpConnection.authToken);
        // kept for the next connect
        waitFor(() -> AirPlayHttpConnection.authToken.equals(PlayPickerFragment.airPlayAuthToken));
    }

    @Test
    public void aFailedConnectToastsAndTheProblemCanBeReported() throws Exception {
        PlayPickerFragment picker = open();
        // the device leaves the network before it is picked
        System.setProperty("connectsdk.devices", "Kitchen|Chromecast|127.0.0.9|CastService");
        row(picker, "Living Room").performClick();
        String failed = activity.getString(R.string.toast_could_not_connect);
        waitFor(() -> ShadowToast.showedToast(failed) && !picker.isAdded());
        // "none" shows that onPicked was never called, not even with null.
        assertEquals("none", picked.get());
        assertFalse("the device that failed is not current", ConnectableManager.INSTANCE.isConnected());

        System.clearProperty("connectsdk.devices");
        open().getView().findViewById(R.id.button_report).performClick();
        waitFor(() -> fm.findFragmentByTag("ErrorConnectionReportFragment") != null);
        ErrorConnectionReportFragment report = (ErrorConnectionReportFragment) fm.findFragmentByTag("ErrorConnectionReportFragment");
        View view = report.requireView();
        // The property is cleared again, so the report's spinner lists six entries, the same count
        // as the picker's rows.
        assertEquals(6, ((Spinner) view.findViewById(R.id.spinner_devices)).getCount());
        view.findViewById(R.id.button_report).performClick();
        waitFor(() -> !report.isAdded());
    }

    @Test
    public void theChosenKindsAreTheOnesScannedFor() throws Exception {
        PlayPickerFragment picker = open();
        picker.getView().findViewById(R.id.button_custom).performClick();
        waitFor(() -> fm.findFragmentByTag("DevicesToScanFragment") != null);
        DevicesToScanFragment scan = (DevicesToScanFragment) fm.findFragmentByTag("DevicesToScanFragment");
        ListView list = scan.listView;
        // Seven kinds are offered. Clicking the row titled "Roku" removes RokuService from the
        // scan set, which goes from seven kinds to six.
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_title)).getText().toString().equals("Roku")) row.performClick();
        }
        scan.getView().findViewById(R.id.button_done).performClick();
        waitFor(() -> DiscoveryUtil.INSTANCE.getDeviceToScan().size() == 6);
        assertFalse(DiscoveryUtil.INSTANCE.getDeviceToScan().contains(RokuService.class));

        // the scan drops the Roku; the list, rebuilt at each scan's start, loses it at the next one
        picker.getView().findViewById(R.id.button_rescan).performClick();
        // After the first rescan, DiscoveryManager knows four devices, while the picker still
        // shows the old rows. The second rescan rebuilds the list at its start, leaving five rows.
        waitFor(() -> DiscoveryManager.getInstance().getAllDevices().size() == 4);
        picker.getView().findViewById(R.id.button_rescan).performClick();
        waitFor(() -> picker.listView.getAdapter().getCount() == 5);
    }
}
