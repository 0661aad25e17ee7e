/*
 * Checks that Mediastore's video stream, given two video rows in the device's store, no extension
 * filter and the base media class, emits one item for each row.
 */
package lib;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.imedia.IMedia;
import lib.player.MediaBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's videos as Mediastore streams them. */
@RunWith(RobolectricTestRunner.class)
public class MediastoreTest {

    @Test
    public void videoStreamWithNoExtensionsListsEveryVideo() {
        MediaStoreRows.install(new Object[]{1, "Harbour at dusk", 7, "Clips", "Anon"},
                new Object[]{2, "The Lamp Keeper", 7, "Clips", "Anon"});
        // toList emits only once the stream completes, so the ten-second timeout turns a stream
        // that never completes into a failure instead of a hung test.
        List<IMedia> videos = Mediastore.createVideoObservable(RuntimeEnvironment.getApplication(), MediaBase.class, new String[0], "")
                .toList().timeout(10, TimeUnit.SECONDS).toBlocking().first();
        assertEquals(2, videos.size());
    }
}
