/*
 * Fetches book li_003 from the BookServer that the class rule runs and puts it in
 * App.TempAudioBook. The book is then shown in the sheet from Utils.showBookInfo over MainActivity
 * and in AudioBookInfoActivity. Both lists are checked the same way: a header row with title,
 * authors and type, then one row per chapter.
 */
package com.dradefen.activities;

import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.App;
import com.dradefen.BookServerTests;
import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Server;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bolts.Task;

/** Book info: the sheet (Utils.showBookInfo) and AudioBookInfoActivity show the book and its chapters. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookInfoActivityTest {
    /**
     * As a class rule, this starts the server once before the class's tests and stops it after
     * them.
     */
    @ClassRule
    public static final BookServerTests server = new BookServerTests();

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBookAndItsChapters() throws Exception {
        // With a user stored, MainActivity does not open its sign-up screen.
        BookServerTests.signIn();
        Task<AudioBook> fetch = Server.getAudioBook("li_003");
        waitFor(fetch::isCompleted);
        // AudioBookInfoActivity is built without an intent, so both views get the book only
        // through this static field.
        App.TempAudioBook = fetch.getResult();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView sheet = Utils.showBookInfo(main, App.TempAudioBook).findViewById(R.id.recyclerView);
        AudioBookInfoActivity activity = Robolectric.buildActivity(AudioBookInfoActivity.class).setup().get();
        RecyclerView page = activity.findViewById(R.id.recyclerView);
        for (RecyclerView list : new RecyclerView[]{sheet, page}) {
            // Three rows means the header plus two chapters. The list may fill after set-up, so
            // asserting at once could find it empty.
            waitFor(() -> list.getChildCount() == 3);
            assertEquals("Small Songs", text(list.getChildAt(0), R.id.text_title));
            assertEquals("June Alder, Ray Alder", text(list.getChildAt(0), R.id.text_author));
            assertEquals("audio book", text(list.getChildAt(0), R.id.text_type));
            assertEquals("Rivers", text(list.getChildAt(1), R.id.text_title));
            assertEquals("Birds", text(list.getChildAt(2), R.id.text_title));
        }
    }
}
