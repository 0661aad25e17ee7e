/*
 * Drives the sign-up screen under Robolectric. Each test builds a fresh activity through open,
 * clicks views by id, then reads back the latest dialog, toast, started activity or the User
 * singleton. The tests cover the guest path through its confirmation dialog, the Google path
 * ending in a cancelled result, and the local field checks behind the go button.
 */
package lib.signup;

import static android.app.Activity.RESULT_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.activities.CustomSignupActivity;
import com.dradefen.classes.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's sign-up screen (CustomSignupActivity on SignupActivity): guest, Google failing, validation. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /**
     * setup runs the create, start and resume steps. Idling the main looper then runs any posted
     * work, so the views are settled before the first click.
     */
    static CustomSignupActivity open() {
        CustomSignupActivity activity = Robolectric.buildActivity(CustomSignupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void guestSignInIsVerified() {
        CustomSignupActivity activity = open();
        // The guest click opens a Material dialog, and only its positive button completes the
        // sign-in.
        TextView guest = activity.findViewById(R.id.text_guest);
        guest.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // After confirming, the guest link is disabled and the screen finishes. The id is "user"
        // plus six digits with a nonzero lead, so it falls in user100000 to user999999, and the
        // name repeats it.
        assertFalse(guest.isEnabled());
        assertTrue(User.getInstance()._id.matches("user[1-9][0-9]{5}"));
        assertEquals(User.getInstance()._id, User.getInstance().name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedGoogleSignInIsNotVerified() {
        CustomSignupActivity activity = open();
        ((ViewGroup) activity.findViewById(R.id.button_google)).getChildAt(0).performClick();
        // The Google button is a ViewGroup whose first child takes the click. The click starts an
        // activity for result with REQUEST_CODE_GOOGLE, captured here from the shadow.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignupActivity.REQUEST_CODE_GOOGLE, started.requestCode);

        // Google's service is not here: the user backs out with no data.
        shadowOf(activity).receiveResult(started.intent, RESULT_CANCELED, null);
        // A cancel with null data shows no toast and leaves the screen open.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefused() {
        CustomSignupActivity activity = open();
        TextView message = activity.findViewById(R.id.text_message);
        // With both fields empty, the email check comes first.
        activity.findViewById(R.id.button_go).performClick();
        assertEquals("Email or Username missing", message.getText().toString());

        ((EditText) activity.findViewById(R.id.text_email)).setText("reader");
        // With only the email filled, the password message takes its place.
        activity.findViewById(R.id.button_go).performClick();
        assertEquals("Password Required", message.getText().toString());
    }
}
