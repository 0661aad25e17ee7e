/*
 * Follows one book through the signed-in user's library. It is added from the info bottom sheet,
 * opened in My library through the snackbar action, read back after a restart, and removed from
 * the long-press popup. Each change is checked in three places: the local User and AudioBook
 * store, the list on screen, and the server's copy of the user through serverHas. Calling
 * App.onCreate again acts as the restart, so local storage must carry the book, or its removal,
 * across it.
 */
package com.dradefen.fragments;

import static com.dradefen.BookServerTests.serverUser;
import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.App;
import com.dradefen.BookServerTests;
import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.activities.AudioBookInfoActivity;
import com.dradefen.activities.MainActivity;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Server;
import com.dradefen.classes.User;
import com.dradefen.core.Navigator;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import bolts.Task;

/** Adding a book from its info sheet, My library with its popup, removing it; both outlive a restart. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryFragmentTest {
    @ClassRule
    public static final BookServerTests server = new BookServerTests();

    @Test
    public void addListRemoveOutliveARestart() throws Exception {
        BookServerTests.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The book is fetched from the server first, because showBookInfo takes a full AudioBook.
        Task<AudioBook> fetch = Server.getAudioBook("li_002");
        waitFor(fetch::isCompleted);

        BottomSheetDialog info = Utils.showBookInfo(activity, fetch.getResult());
        RecyclerView list = info.findViewById(R.id.recyclerView);
        // The sheet's list is expected to hold three rows, and the first holds the add button.
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.button_add).performClick();
        // Both the user's list and the stored AudioBook must be written before the chapter count
        // can be read from AudioBook.get.
        waitFor(() -> User.hasBook("li_002") && AudioBook.get("li_002") != null);
        assertEquals(2, AudioBook.get("li_002").chapters.size());
        waitFor(() -> serverHas("li_002"));

        // the snackbar's LIBRARY action opens My library, which lists the book
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> Navigator.INSTANCE.getCurrentFragment() instanceof MyLibraryFragment);
        RecyclerView library = Navigator.INSTANCE.getCurrentFragment().getView().findViewById(R.id.recyclerView);
        waitFor(() -> library.getChildCount() == 1);

        // the next start reads the book and its chapters back; its sync with the server, once
        // announced, has refreshed the list off the main thread, so the list shows its rows again
        // at the window's next layout
        AtomicBoolean synced = new AtomicBoolean();
        // Subscribed before onCreate, so the sync's announcement cannot slip past before the test
        // listens.
        User.OnInitialized.subscribe(user -> synced.set(true));
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("Roads of the Old Empire", User.getBook("li_002").title);
        assertEquals(2, User.getBook("li_002").chapters.size());
        waitFor(synced::get);
        library.getRootView().requestLayout();
        waitFor(() -> library.getChildCount() == 1);

        // the popup on a long press: info, play, share, download, remove
        View row = library.getChildAt(0);
        row.performLongClick();
        ListView popup = BookServerTests.popup();
        assertEquals("[Info, Play, Share, Download, Remove]", BookServerTests.titles(popup));
        // Item 0 is Info, which must start AudioBookInfoActivity; item 4, used next, is Remove.
        popup.performItemClick(null, 0, 0);
        assertEquals(AudioBookInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row.performLongClick();
        // Removal takes effect locally at once, as the asserts right after it run without waiting,
        // while the server side is polled.
        BookServerTests.popup().performItemClick(null, 4, 0);
        assertFalse(User.hasBook("li_002"));
        assertNull(AudioBook.get("li_002"));
        waitFor(() -> !serverHas("li_002"));
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // Waiting for the user's name makes sure the second start has finished initializing before
        // checking the book stayed removed.
        waitFor(() -> User.getInstance().name != null);
        assertNull(User.getBook("li_002"));
    }

    /**
     * Wraps any exception from serverUser in an AssertionError so the check can be used inside
     * waitFor lambdas.
     */
    static boolean serverHas(String bookId) {
        try {
            for (AudioBook b : serverUser("reader@example.com").books) if (b._id.equals(bookId)) return true;
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
