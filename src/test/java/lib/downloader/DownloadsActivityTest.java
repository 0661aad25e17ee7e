/*
 * Drives DownloadsActivity through Robolectric with Download rows saved directly, checking how a
 * row shows progress, name and size and what the menu does to files and the storage location.
 * setUp builds a fresh single-thread manager whose storage is a temporary folder, so rows, files
 * and the move to main storage stay inside it. Rows render only after the list has been measured
 * and laid out, and the adapter is set after setup returns, hence the waits before child views are
 * read.
 */
package lib.downloader;

import static lib.downloader.DownloadServer.DATA;
import static lib.downloader.DownloadServer.network;
import static lib.downloader.DownloadServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    DownloadServer server;

    @Before
    public void setUp() throws Exception {
        server = new DownloadServer();
        DownLoadManager.setThreadPoolSize(1); // a new manager, on this test's App
        DownLoadManager.setStorageLocation(storage.getRoot().getPath());
        network(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() {
        DownLoadManager.cancelAll();
        server.stop();
    }

    /**
     * Saves a Download record for a URL with its file path in the current storage location,
     * without running any download; written and total feed the row's progress.
     */
    static Download row(String url, long written, long total) {
        Download d = new Download();
        d.url = url;
        d.filePath = DownLoadManager.getFile(url).getAbsolutePath();
        d.bytesWritten = written;
        d.bytesTotal = total;
        d.save();
        return d;
    }

    @Test
    public void opensFromTheDrawerAndShowsLiveProgress() {
        Download d = row(server.url("/book/a.mp3"), 40, 100);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());

        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class, next).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        // Without a measure and layout the ListView creates no child views, and getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        ProgressBar progress = row.findViewById(R.id.progress);
        // 40 of 100 bytes shows as progress 40.
        assertEquals(40, progress.getProgress());

        d.bytesWritten = 90;
        // Pushing the changed row through ProgressEvents is enough for the row to update in place,
        // with 90 of 100 shown as 90%.
        DownLoadManager.ProgressEvents.onNext(d);
        waitUntil(() -> progress.getProgress() == 90);
        assertEquals("90%", ((TextView) row.findViewById(R.id.text_percentage)).getText().toString());
    }

    @Test
    public void aRowShowsItsFileNameAndSize() {
        // The expected 1.05MB matches 1101005 / 1048576 = 1.05; in units of 1000000 it would read
        // 1.10.
        Download d = row(server.url("/book/c.mp3"), 0, 1101005); // 1.05 MB
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals(new File(d.filePath).getName(), ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("1.05MB", ((TextView) row.findViewById(R.id.text_size)).getText().toString());
    }

    @Test
    public void itsMenuStartsAllMovesToMainStorageAndDeletesAll() throws Exception {
        String url = server.url("/book/b.mp3");
        // A row with nothing written yet, which the start action then downloads in full.
        row(url, 0, 0);
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_start);
        waitUntil(() -> Download.get(url).bytesWritten == DATA.length);

        // A file where the downloads folder would go: the copy fails and the location stays.
        File mainStorage = new File(DownLoadManager.GetAppLocationFolder());
        // A plain file in place of the downloads folder under main storage makes the move fail.
        File blocker = new File(mainStorage, DownLoadManager.COMPLETE_FOLDER);
        mainStorage.mkdirs();
        blocker.createNewFile();
        shadowOf(activity).clickMenuItem(R.id.action_main_storage);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The failure is reported with a toast, and the storage location must stay the temporary
        // folder.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(storage.getRoot().getPath(), DownLoadManager.getStorageLocation());
        blocker.delete();

        shadowOf(activity).clickMenuItem(R.id.action_main_storage);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The action bar title shows the new location once the move has finished.
        waitUntil(() -> mainStorage.getPath().equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        assertEquals(mainStorage.getPath(), DownLoadManager.getStorageLocation());
        File moved = DownLoadManager.getFile(url);
        assertEquals(DATA.length, moved.length());
        // The old downloads folder is gone, so the files were moved, not copied.
        assertFalse(new File(storage.getRoot(), DownLoadManager.COMPLETE_FOLDER).exists());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ListView list = activity.findViewById(R.id.listView);
        // Deleting all empties the list, removes the moved file and clears every Download record.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertFalse(moved.exists());
        assertTrue(Download.getAll().isEmpty());
    }
}
