/*
 * Starts a PlayErrorReporter on MainActivity with the phone itself as the current device and a
 * timeout of 10, answers no in its dialog, then sends the play report. The reporter takes two
 * callbacks: one for a start that played, and one for a report with its two texts. Both append to
 * reports, so the final list shows which callback ran and with what.
 */
package lib.player;

import static lib.player.fragments.PlayPickerFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import lib.player.casting.ConnectableManager;
import lib.player.fragments.ErrorPlayReportFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "Did it play?" after a start on the phone, and the play report it leads to. */
@RunWith(RobolectricTestRunner.class)
public class PlayErrorReporterTest {

    @After
    public void tearDown() {
        // The timeout and the current device are static, so tearDown puts back 35000 and clears
        // the device for later tests.
        PlayErrorReporter.Companion.setTimeout(35000);
        ConnectableManager.INSTANCE.setCurrentConnectable(null);
    }

    @Test
    public void aStartThatDidNotPlayIsReported() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        ConnectableManager.INSTANCE.setCurrentConnectable(new LocalDevice());
        PlayErrorReporter.Companion.setTimeout(10);
        List<String> reports = new ArrayList<>();
        new PlayErrorReporter(activity, () -> reports.add("played"), (workedBefore, info) -> reports.add(workedBefore + "|" + info)).start();

        // Clicking the negative button answers that playback did not work, which opens the report
        // fragment.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> fm.findFragmentByTag("ErrorPlayReportFragment") != null);
        ErrorPlayReportFragment report = (ErrorPlayReportFragment) fm.findFragmentByTag("ErrorPlayReportFragment");
        report.requireView().findViewById(R.id.button_report).performClick();
        // The fragment is removed once its report has been sent.
        waitFor(() -> !report.isAdded());
        // Only the report callback ran, once, with the question text before the bar and an empty
        // info after it.
        assertEquals("[Did it work before?|]", reports.toString());
    }
}
