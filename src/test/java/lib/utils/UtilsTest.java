/*
 * Runs Robolectric tests on the lib.utils helpers, each feeding fixed input to one static call and
 * checking the value it returns. The tests share no state and can run in any order. The runner
 * supplies the Android Base64 and the application Context that the helpers need.
 */
package lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lib.utils helpers that no screen's test reaches: URL parts, time ago, serializing, moving a file. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void urlsGiveTheirHostsAndQueries() throws Exception {
        // The URL has no port, yet the expected value ends in ":80", so the helper fills in the
        // default port for http.
        assertEquals("http://host.example:80", UriUtil.parseHostWithProtocolPort("http://host.example/a.m3u8"));
        // With a single path segment the query is cut off and that segment is kept.
        assertEquals("https://m.youtube.com/watch", UriUtil.parseHostWithDirFirst("https://m.youtube.com/watch?v=1"));
        // With several segments only the first one is kept, so "/a/b/c" becomes "/a".
        assertEquals("https://host.example/a", UriUtil.parseHostWithDirFirst("https://host.example/a/b/c"));

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("a", "1");
        expected.put("flag", "");
        // A key with no "=" maps to an empty string. Map.equals ignores order, so the
        // LinkedHashMap only sets how the expected map is built.
        assertEquals(expected, UriUtil.getUrlMap("http://host.example/p?a=1&flag"));
        assertEquals(new LinkedHashMap<>(), UriUtil.getUrlMap("http://host.example/p"));
        // Without a scheme the query is not parsed, so the result is an empty map, not {a=1}.
        assertEquals(new LinkedHashMap<>(), UriUtil.getUrlMap("host.example/p?a=1"));
    }

    @Test
    public void timeAgoCountsBackFromNow() {
        long now = System.currentTimeMillis();
        // Both calls count back from a clock read just before them, so only a few milliseconds of
        // drift separate "now" from the helper's own clock.
        assertEquals("3 minutes ago", Utils.getTimeAgo(now - 3 * 60000, RuntimeEnvironment.getApplication()));
        // This time is given in seconds, not milliseconds, and is still expected to read as "2
        // hours ago".
        assertEquals("2 hours ago", Utils.getTimeAgo(now / 1000 - 2 * 3600, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSerializedObjectReadsBack() throws Exception {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        // serialize must return unwrapped Base64 of standard Java serialization bytes; otherwise
        // this decode or readObject fails.
        byte[] bytes = Base64.decode(SerializeUtil.INSTANCE.serialize(list), Base64.NO_WRAP);
        assertEquals(list, new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());
    }

    @Test
    public void aFailedMoveIsReported() throws Exception {
        File dir = Files.createTempDirectory("move").toFile();
        File file = new File(dir, "a.mp3");
        assertTrue(file.createNewFile());
        // The target's parent folder does not exist, so the move must report false and leave the
        // source in place.
        assertFalse(FileUtil.moveFile(file.getPath(), new File(dir, "missing/a.mp3").getPath()));
        assertTrue(file.exists());
        assertTrue(FileUtil.moveFile(file.getPath(), new File(dir, "b.mp3").getPath()));
    }
}
