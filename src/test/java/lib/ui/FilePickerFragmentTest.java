/*
 * Shows FilePickerFragment over a plain FragmentActivity, rooted at a fresh temp directory. The
 * test then recreates the activity as a rotation would and checks that the new activity's fragment
 * manager still holds the picker under its tag.
 */
package lib.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.nio.file.Files;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The file picker dialog, shown over a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerFragmentTest {

    @Test
    public void theShownPickerOutlivesARotation() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        String dir = Files.createTempDirectory("picker").toString();
        // The callback ignores the picked path and returns Unit, since only the dialog's lifetime
        // is tested.
        new FilePickerFragment(dir, path -> Unit.INSTANCE).show(controller.get().getSupportFragmentManager(), "picker");
        // Idling completes the show transaction before the recreation.
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity, and controller.get() afterwards returns the
        // new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("picker"));
    }
}
