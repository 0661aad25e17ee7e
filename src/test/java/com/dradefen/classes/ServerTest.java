/*
 * Runs Server's paged search and top-books calls against the server held by the class rule. Each
 * result is compared as id:chapterCount strings, so order, paging and chapter loading are checked
 * in one assertion per call. Adding a user book between the calls shows the top-books ranking
 * reacting to who holds a book.
 */
package com.dradefen.classes;

import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;

import com.dradefen.BookServerTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bolts.Task;

/** Server.search and Server.getTopBooks answer pages of the server's books, with their chapters. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @ClassRule
    public static final BookServerTests server = new BookServerTests();

    /**
     * Blocks until the task completes, then renders each book as its id and chapter count, e.g.
     * li_001:3.
     */
    static List<String> ids(Task<List<AudioBook>> task) throws InterruptedException {
        waitFor(task::isCompleted);
        List<String> ids = new ArrayList<>();
        for (AudioBook b : task.getResult()) ids.add(b._id + ":" + b.chapters.size());
        return ids;
    }

    @Test
    public void searchAndTopBooksPageTheServersBooks() throws Exception {
        assertEquals("[li_001:3, li_004:2]", ids(Server.search("ada%20marlow", 0, 10)).toString());
        // The same query from 1 with size 10 returns only li_004, so the first argument is an item
        // offset, not a page number: offset 1 skips li_001.
        assertEquals("[li_004:2]", ids(Server.search("ada%20marlow", 1, 10)).toString());
        assertEquals("[]", ids(Server.search("nothing like this", 0, 10)).toString());

        // ranked by how many users hold the book
        Task<AudioBook> book = Server.getAudioBook("li_003");
        waitFor(book::isCompleted);
        Task<Boolean> added = Server.addUserBook("reader@example.com", book.getResult());
        waitFor(added::isCompleted);
        // li_003 moves to first once a user holds it; getTopBooks(2, 2) then starts at the third
        // entry and returns the next two.
        assertEquals("[li_003:2, li_001:3]", ids(Server.getTopBooks(0, 2)).toString());
        assertEquals("[li_002:2, li_004:2]", ids(Server.getTopBooks(2, 2)).toString());
    }
}
