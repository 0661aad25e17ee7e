/*
 * Puts media-store rows in place through MediaStoreRows, grants or refuses storage permission, and
 * opens LocalFilesActivity. The first test expects the tracks grouped into one book per album, and
 * a tap on a book to show an info sheet whose chapters are that album's tracks. An empty store
 * must give a "nothing found" toast. Refusing both permissions must show a message and finish the
 * activity. Loading is awaited with waitUntil, because the list and the toast appear after set-up.
 */
package com.dradefen.activities;

import static lib.downloader.DownloadServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dradefen.App;
import com.dradefen.R;
import com.dradefen.classes.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lib.MediaStoreRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Local books: the device's audio files become one book per album, listed once storage may be read. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesActivityTest {
    /**
     * These are the permissions granted in two tests; the refusal test expects exactly two to be
     * requested.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void listsOneBookPerAlbumWithItsChapters() throws Exception {
        // Three tracks, two sharing album 7 and one in album 8. The assertions below expect two
        // books and, for Moby Dick, chapter paths built from the track ids 1 and 2.
        MediaStoreRows.install(new Object[]{1, "Loomings", 7, "Moby Dick", "Melville"},
                new Object[]{2, "The Carpet-Bag", 7, "Moby Dick", "Melville"},
                new Object[]{3, "Alone", 8, "Arctic Songs", "Anon"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        LocalFilesActivity activity = Robolectric.buildActivity(LocalFilesActivity.class).setup().get();
        waitUntil(() -> activity.recyclerView.getAdapter() != null);
        // A RecyclerView creates child rows only once it has been measured and laid out; without
        // this, getChildCount would be 0.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 1080, 1920);

        // The TreeSet sorts the titles, so the check does not depend on row order.
        Set<String> books = new TreeSet<>();
        View mobyDick = null;
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            books.add(title);
            if (title.equals("Moby Dick")) mobyDick = row;
        }
        assertEquals("[Arctic Songs, Moby Dick]", books.toString());

        // Tapping a book opens its info sheet, with the album's tracks as its chapters.
        mobyDick.performClick();
        // Runs the work the click posted, so the dialog is showing before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        List<String> chapters = new ArrayList<>();
        // The sheet's book is read from App.TempAudioBook, which the tap fills; each chapter is
        // printed as its title and id.
        for (Chapter c : App.TempAudioBook.chapters) chapters.add(c.title() + " " + c.id());
        assertEquals("[Loomings /sdcard/Music/1.mp3, The Carpet-Bag /sdcard/Music/2.mp3]", chapters.toString());
    }

    @Test
    public void noAudioFilesSaysSo() throws Exception {
        // No rows, so the activity finds no audio files.
        MediaStoreRows.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.buildActivity(LocalFilesActivity.class).setup();
        waitUntil(() -> "nothing found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusalShowsItsMessageAndCloses() {
        // No permission is granted here, so the activity asks for it.
        LocalFilesActivity activity = Robolectric.buildActivity(LocalFilesActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // Calling the result callback directly plays the part of the user refusing both
        // permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Permission required for reading storage", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
