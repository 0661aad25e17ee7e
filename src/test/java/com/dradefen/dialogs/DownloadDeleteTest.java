/*
 * Checks two settings rows against DownLoadManager. Tapping the Wi-Fi-only row clears the static
 * onlyOnWifi flag. The delete-all row, after its confirmation dialog, removes both the downloaded
 * file and every saved Download record. The storage location is pointed at a JUnit temporary
 * folder first, so the file the test creates and deletes lives there.
 */
package com.dradefen.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.dradefen.activities.SettingsActivity;

import java.io.File;
import java.nio.file.Files;

import lib.downloader.DownLoadManager;
import lib.downloader.Download;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadDeleteTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void settingsTurnOffWifiOnlyAndDeleteAllDownloads() throws Exception {
        // Must come before getFile so that the path computed for the url falls inside the
        // temporary folder.
        DownLoadManager.setStorageLocation(storage.getRoot().getPath());
        String url = "http://127.0.0.1/book/c.mp3";
        File file = DownLoadManager.getFile(url);
        file.getParentFile().mkdirs();
        // Ten zero bytes are enough, as only the file's existence is checked later.
        Files.write(file.toPath(), new byte[10]);
        Download d = new Download();
        d.url = url;
        d.filePath = file.getAbsolutePath();
        d.save();
        // Set explicitly so that the click below toggles from a known state, and a false result
        // can only come from the tap.
        DownLoadManager.onlyOnWifi = true;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        list.performItemClick(null, 0, 0); // Download only on Wi-Fi: checked by default
        assertFalse(DownLoadManager.onlyOnWifi);

        // Position 2 must stay the delete row. The positive button confirms, and idling the looper
        // runs anything the confirmation posted before the checks.
        list.performItemClick(null, 2, 0); // Delete all downloads
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(Download.getAll().isEmpty());
    }
}
