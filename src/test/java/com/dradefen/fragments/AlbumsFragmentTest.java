/*
 * Feeds MediaStore rows from MediaStoreRows into the app and walks the drawer. With no current
 * audiobook, the playlist item shows the albums list; tapping an album shows its tracks; a track's
 * play button starts playback with that album as the playlist. laidOut waits until the expected
 * fragment's RecyclerView has the expected row count, then forces a measure and layout at
 * 1080x1920 so that view holders exist for text and rebindDropsArt to read. The album id kept in
 * AppPrefs ties the steps together: playing a track stores it, and the playlist item later reopens
 * that album.
 */
package com.dradefen.fragments;

import static lib.downloader.DownloadServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.R;
import com.dradefen.activities.MainActivity;
import com.dradefen.core.AppPrefs;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import lib.MediaStoreRows;
import lib.imedia.IMedia;
import lib.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device albums: the drawer shows the MediaStore's albums, an album its tracks, and a track plays. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsFragmentTest {


    /**
     * The one-element array lets the polling lambda hand out the view it found, because a captured
     * local must be effectively final.
     */
    static RecyclerView laidOut(MainActivity activity, Class<? extends Fragment> shown, int rows) throws Exception {
        RecyclerView[] rv = new RecyclerView[1];
        waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            // Both the fragment type and its view are checked, since the container may still hold
            // the previous fragment or one whose view is not created yet.
            rv[0] = shown.isInstance(f) && f.getView() != null ? f.getView().findViewById(R.id.recycler_view) : null;
            return rv[0] != null && rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() == rows;
        });
        // Without an explicit measure and layout no rows are attached, and
        // findViewHolderForAdapterPosition would return null.
        rv[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv[0].layout(0, 0, 1080, 1920);
        return rv[0];
    }

    static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Binds row 0 again as a recycled row that showed art: an item with none shows none. */
    static void rebindDropsArt(RecyclerView rv) {
        // A red drawable is planted first, so a null afterwards can only come from the bind
        // clearing it; the provider's albums all have NULL album_art.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        ImageView art = row.itemView.findViewById(R.id.image_thumbnail);
        art.setImageDrawable(new ColorDrawable(Color.RED));
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(row, 0);
        assertNull(art.getDrawable());
    }

    @Test
    public void drawerShowsAlbumsAndPlaysAnAlbumsTrack() throws Exception {
        // Three tracks in two albums: album 7 holds tracks 1 and 2, album 8 holds track 3. So the
        // albums list expects 2 rows, and album 7 shows a count of 2.
        MediaStoreRows.install(new Object[]{1, "Loomings", 7, "Moby Dick", "Melville"},
                new Object[]{2, "The Carpet-Bag", 7, "Moby Dick", "Melville"},
                new Object[]{3, "Alone", 8, "Arctic Songs", "Anon"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clearing the current audiobook is what makes the playlist item show the albums list.
        AppPrefs.INSTANCE.setCurrentAudiobook(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // With no current album, the playlist item shows the albums too (sorted by name).
        drawer.performIdentifierAction(R.id.nav_playlist, 0);
        RecyclerView albums = laidOut(activity, AlbumsFragment.class, 2);
        // Sorting by name puts Arctic Songs at row 0 and Moby Dick, with its two tracks, at row 1.
        assertEquals("Arctic Songs", text(albums, 0, R.id.text_title));
        assertEquals("Moby Dick", text(albums, 1, R.id.text_title));
        assertEquals("2", text(albums, 1, R.id.text_count));
        rebindDropsArt(albums);

        // An album opens its tracks as chapters; a track's play button plays it in that album.
        List<IMedia> preparing = new CopyOnWriteArrayList<>();
        Player.OnPreparingEvents.subscribe(preparing::add);
        albums.findViewHolderForAdapterPosition(1).itemView.performClick();
        RecyclerView tracks = laidOut(activity, AlbumItemsFragment.class, 2);
        assertEquals("The Carpet-Bag", text(tracks, 1, R.id.text_title));
        rebindDropsArt(tracks);
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_play).performClick();
        waitUntil(() -> !preparing.isEmpty());
        // Track id 2 maps to /sdcard/Music/2.mp3 by the provider's path rule. The playlist holds
        // both tracks of album 7, and 7 becomes the current audiobook.
        assertEquals("/sdcard/Music/2.mp3", preparing.get(0).id());
        assertEquals(2, Player.playlist.medias().size());
        assertEquals("7", AppPrefs.INSTANCE.getCurrentAudiobook());

        // The drawer's audiobooks item goes back to the albums, its playlist item to the kept album.
        drawer.performIdentifierAction(R.id.nav_audiobooks, 0);
        // The audiobooks item returns to the albums; the playlist item then opens album 7's
        // tracks, whose row 0 is Loomings.
        laidOut(activity, AlbumsFragment.class, 2);
        drawer.performIdentifierAction(R.id.nav_playlist, 0);
        assertEquals("Loomings", text(laidOut(activity, AlbumItemsFragment.class, 2), 0, R.id.text_title));
    }
}
