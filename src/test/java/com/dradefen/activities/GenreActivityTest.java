/*
 * Builds MainActivity's options menu by hand, submits two searches through its SearchView and taps
 * the top-books item. After each, shown builds the GenreActivity from the intent MainActivity
 * started and reads its title and book titles. The titles must match the server's answer, and a
 * search with no match must give an empty list.
 */
package com.dradefen.activities;

import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.BookServerTests;
import com.dradefen.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search and top books: the main screen's menu opens GenreActivity on the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class GenreActivityTest {
    @ClassRule
    public static final BookServerTests server = new BookServerTests();

    @Test
    public void searchAndTopBooksFromTheMainMenu() throws Exception {
        BookServerTests.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is built here so the search view and the top-books item can be reached
        // directly.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which starts GenreActivity.
        search.setQuery("ada marlow", true);
        assertEquals("ada marlow: [The Lamp Keeper, The Clockmaker's Trip]", shown(activity, 2));
        search.setQuery("nothing like this", true);
        // A search with no match still starts GenreActivity, and shown waits for zero items.
        assertEquals("nothing like this: []", shown(activity, 0));

        shadowOf(activity).clickMenuItem(R.id.action_top_books);
        assertEquals("Top books: [The Lamp Keeper, Roads of the Old Empire, Small Songs, The Clockmaker's Trip]", shown(activity, 4));
    }

    /** The title and the books of the GenreActivity started last, once it lists count books. */
    static String shown(MainActivity activity, int count) throws InterruptedException {
        GenreActivity genre = Robolectric.buildActivity(GenreActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = genre.findViewById(R.id.recyclerView);
        // Waits for the exact count, not just an adapter, so a list that is still loading is not
        // read. When count is 0, only the adapter is waited for.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Binding each position into a new holder reads all rows without measuring or laying
            // out the list; view type 0 is used for every row.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.title)).getText());
        }
        // For example, "Top books: [...]" is the activity title followed by the bound titles in
        // adapter order.
        return genre.getTitle() + ": " + titles;
    }
}
