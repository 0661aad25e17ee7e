/*
 * Starts MainActivity with no stored user and builds the CustomSignupActivity that it starts for a
 * result, then drives the e-mail form. A wrong password must toast "Invalid Credentials" and leave
 * the screen open with nobody signed up. The right password must finish the screen and store the
 * user. Last, a book is added to that user on the server, and a result is handed back to
 * MainActivity, after which the book must appear in the local user.
 */
package com.dradefen.activities;

import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dradefen.BookServerTests;
import com.dradefen.R;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Server;
import com.dradefen.classes.User;

import com.orm.query.Select;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bolts.Task;

/** Sign-in by e-mail from the screen MainActivity opens when no user is stored. */
@RunWith(RobolectricTestRunner.class)
public class CustomSignupActivityTest {
    @ClassRule
    public static final BookServerTests server = new BookServerTests();

    @Test
    public void signsInByEmailAndRefusesBadCredentials() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started.intent.getComponent() == null) started = shadowOf(main).getNextStartedActivityForResult(); // a permission request first
        assertEquals(CustomSignupActivity.class.getName(), started.intent.getComponent().getClassName());
        CustomSignupActivity signup = Robolectric.buildActivity(CustomSignupActivity.class, started.intent).setup().get();

        ((EditText) signup.findViewById(R.id.text_email)).setText("reader@example.com");
        ((EditText) signup.findViewById(R.id.text_password)).setText("wrong");
        signup.findViewById(R.id.button_go).performClick();
        // Polls the main looper until the server's refusal reaches the toast.
        waitFor(() -> "Invalid Credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signup.isFinishing());
        assertFalse(User.isSignedUp());

        ((EditText) signup.findViewById(R.id.text_password)).setText("secret");
        signup.findViewById(R.id.button_go).performClick();
        waitFor(signup::isFinishing);
        User stored = Select.from(User.class).first();
        assertEquals("reader@example.com", stored._id);
        assertEquals("Reader", stored.name);

        // back in MainActivity the signed-in user is synced: a book added on another device comes in
        Task<AudioBook> book = Server.getAudioBook("li_001");
        waitFor(book::isCompleted);
        // The book is added only on the server side; the local user does not have it yet.
        Task<Boolean> added = Server.addUserBook("reader@example.com", book.getResult());
        waitFor(added::isCompleted);
        // The sync checked next depends on MainActivity getting this result; a cancelled code is
        // enough for it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> User.hasBook("li_001"));
    }
}
