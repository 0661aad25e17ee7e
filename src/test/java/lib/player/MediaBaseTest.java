/*
 * Checks that a MediaBase's date survives being stored as JSON and read back while the default
 * locale is German and the default zone is Berlin, and that a date string ending in Z is read as
 * UTC. Both defaults are JVM-wide, so the finally block restores them for the tests that run
 * after.
 */
package lib.player;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A media item stored as JSON (toJSONObject) and built again from JSON. */
@RunWith(RobolectricTestRunner.class)
public class MediaBaseTest {

    @Test
    public void itsDateIsReadBackOnAGermanDeviceAndAZuluDateAsUtc() {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            MediaBase media = new MediaBase();
            media.date = new Date(1577934245000L); // 2020-01-02T03:04:05Z
            assertEquals(media.date, new MediaBase(media.toJSONObject().toString()).date);
            assertEquals(media.date, new MediaBase("{\"id\": \"m\", \"date\": \"2020-01-02T03:04:05Z\"}").date);
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }
}
