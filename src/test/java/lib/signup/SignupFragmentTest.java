/*
 * Shows SignupFragment as a dialog over a plain FragmentActivity and presses its Google button. A
 * cancelled result is then fed back through the host, which must show a toast starting with
 * "Google: ". Next the dialog is closed with its cancel text and a second instance is shown under
 * the same tag. That checks what the first instance leaves behind for the next one.
 */
package lib.signup;

import static android.app.Activity.RESULT_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign-up as a dialog: Google failing shows its status; closing frees the Google client for the next opening. */
@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest {

    @Test
    public void failedGoogleSignInErrorsAndReopens() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SignupFragment fragment = new SignupFragment();
        // show commits the transaction asynchronously, so the looper must idle before getDialog
        // and getView return anything.
        fragment.show(host.getSupportFragmentManager(), "signup");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getDialog().isShowing());

        ((ViewGroup) fragment.getView().findViewById(R.id.button_google)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Unlike the activity test, the data is an empty Intent rather than null, and here a
        // status toast is expected.
        shadowOf(host).receiveResult(started.intent, RESULT_CANCELED, new Intent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google: "));

        // Idling after the cancel click completes the dismissal before a new fragment reuses the
        // "signup" tag.
        fragment.getView().findViewById(R.id.text_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SignupFragment again = new SignupFragment();
        again.show(host.getSupportFragmentManager(), "signup");
        shadowOf(Looper.getMainLooper()).idle();
        // The check runs on the second instance, so a Google button left hidden by the first
        // closing would fail here.
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.button_google).getVisibility());
    }
}
