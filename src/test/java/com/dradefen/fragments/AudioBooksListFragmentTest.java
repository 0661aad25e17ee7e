package com.dradefen.fragments;

import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.BookServerTests;
import com.dradefen.R;
import com.dradefen.activities.GenreActivity;
import com.dradefen.activities.MainActivity;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.User;
import com.dradefen.core.Navigator;
import com.google.android.material.navigation.NavigationView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import servers.BookServer;

/** Discover: the top genres with their books, more books on scroll, "more" and the progress bar. */
@RunWith(RobolectricTestRunner.class)
public class AudioBooksListFragmentTest {
    @ClassRule
    public static final BookServerTests server = new BookServerTests();

    @Test
    public void discoverShowsGenresAndLoadsMore() throws Exception {
        BookServerTests.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = activity.findViewById(R.id.smooth_progress_bar);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_discover, 0);
        waitFor(() -> Navigator.INSTANCE.getCurrentFragment() instanceof AudioBooksListFragment);
        AudioBooksListFragment discover = (AudioBooksListFragment) Navigator.INSTANCE.getCurrentFragment();
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        waitFor(() -> discover._audioBookGroups.size() == 4);
        assertEquals("[Adventure, Fiction, History, Poetry]", discover._genres.toString());
        RecyclerView rows = discover.getView().findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("Adventure", ((TextView) rows.getChildAt(0).findViewById(R.id.text_genre)).getText().toString());
        // the rows of the first ten genres, coming in one by one, ask for no other genres
        assertEquals(0, discover._genresStart);
        List<AudioBook> adventure = discover._audioBookGroups.get("Adventure");
        shadowOf(Looper.getMainLooper()).idle();

        // a row that holds one book so far asks for more from that count, the server's offset
        // (its second book here), and shows them
        adventure.remove(0);
        rows.getAdapter().notifyItemChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        // the user scrolls the row: its listener is told (a row this short can't scroll under
        // Robolectric; the layout's own call may have asked already)
        RecyclerView adventureRow = books(rows, "Adventure");
        Field listener = RecyclerView.class.getDeclaredField("mScrollListener");
        listener.setAccessible(true);
        ((RecyclerView.OnScrollListener) listener.get(adventureRow)).onScrolled(adventureRow, 10, 0);
        waitFor(() -> adventure.size() == 2);
        assertEquals("[li_004, li_004]", ids(adventure));
        waitFor(() -> shown(books(rows, "Adventure")).equals("[The Clockmaker's Trip, The Clockmaker's Trip]"));
        waitFor(() -> bar.getVisibility() == View.INVISIBLE);

        genreRow(rows, "Adventure").findViewById(R.id.text_more).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenreActivity.class.getName(), more.getComponent().getClassName());
        GenreActivity genre = Robolectric.buildActivity(GenreActivity.class, more).setup().get();
        RecyclerView genreBooks = genre.findViewById(R.id.recyclerView);
        waitFor(() -> genreBooks.getAdapter() != null && genreBooks.getAdapter().getItemCount() == 2);
        assertEquals("Adventure", genre.getTitle().toString());

        // the Discover popup on a long press: add, play, share
        books(rows, "Adventure").getChildAt(0).performLongClick();
        ListView popup = BookServerTests.popup();
        assertEquals("[Add to library, Play, Share]", BookServerTests.titles(popup));
        popup.performItemClick(null, 2, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        books(rows, "Adventure").getChildAt(0).performLongClick();
        BookServerTests.popup().performItemClick(null, 0, 0);
        waitFor(() -> User.hasBook("li_004"));

        // the server stops answering: a row's next page fails, and a toast says so
        Field held = BookServerTests.class.getDeclaredField("server");
        held.setAccessible(true);
        ((BookServer) held.get(server)).stop();
        adventure.clear();
        adventureRow = books(rows, "Adventure");
        adventureRow.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView.OnScrollListener) listener.get(adventureRow)).onScrolled(adventureRow, 10, 0);
        waitFor(() -> "could not connect to server to get audio books".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The row that shows the genre now: a later layout may bind a row's view to another genre. */
    static View genreRow(RecyclerView rows, String genre) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.text_genre)).getText().toString().equals(genre)) return rows.getChildAt(i);
        throw new AssertionError("no row " + genre);
    }

    static RecyclerView books(RecyclerView rows, String genre) {
        return genreRow(rows, genre).findViewById(R.id.recyclerView);
    }

    static String shown(RecyclerView row) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) titles.add(((TextView) row.getChildAt(i).findViewById(R.id.title)).getText());
        return titles.toString();
    }

    static String ids(List<AudioBook> books) {
        StringBuilder s = new StringBuilder();
        for (AudioBook b : books) s.append(s.length() == 0 ? "" : ", ").append(b._id);
        return "[" + s + "]";
    }
}
