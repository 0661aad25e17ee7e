/*
 * Opens AboutActivity and checks its name-and-version text. It then clicks the rate text and the
 * privacy button, reading after each click the intent that was started: an ACTION_VIEW intent for
 * the expected page.
 */
package com.dradefen.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dradefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About: the app's name and version, the rate and privacy links opened in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsNameAndVersionAndOpensTheLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Audiobooks 1.0", ((TextView) about.findViewById(R.id.text_app_versions)).getText().toString());

        about.findViewById(R.id.text_rate_app).performClick();
        // getNextStartedActivity takes started intents in order, so each intent is read right
        // after its click.
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dradefen", rate.getDataString());

        about.findViewById(R.id.button_privacy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://app-vendor.example/privacy-policy", privacy.getDataString());
    }
}
