/*
 * Installs two MediaStore rows and checks that Mediastore.findVideos, given null, returns both as
 * media in the rows' order. The Kotlin flow is collected from Java by calling FlowKt.toList inside
 * runBlocking and passing runBlocking's continuation as the suspend function's last argument, so
 * videos is full once runBlocking returns.
 */
package lib.mediafinder;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import lib.MediaStoreRows;
import lib.imedia.IMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's videos as the media finder lists them from the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class MediastoreTest {

    @Test
    public void findVideosWithTheDefaultsListsEveryVideo() throws Exception {
        MediaStoreRows.install(new Object[]{1, "Harbour at dusk", 7, "Clips", "Anon"},
                new Object[]{2, "The Lamp Keeper", 7, "Clips", "Anon"});
        // no title filter and no extensions
        List<IMedia> videos = new ArrayList<>();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> FlowKt.toList(Mediastore.INSTANCE.findVideos(null), videos, (Continuation) done));
        assertEquals(2, videos.size());
        // The second installed row comes back second.
        assertEquals("The Lamp Keeper", videos.get(1).title());
    }
}
