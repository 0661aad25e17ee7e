package com.dradefen.classes;

import static com.dradefen.BookServerTests.serverUser;
import static com.dradefen.BookServerTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradefen.App;
import com.dradefen.BookServerTests;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bolts.Task;
import servers.BookServer;

/** User.initialize at the start: a stored user is synced with the server, or kept as stored when it does not answer. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    static BookServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BookServerTests.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void initializeSyncsTheStoredUser() throws Exception {
        User user = BookServerTests.signIn();
        user.bookIx = 1;
        user.name = "old name";
        user.save();
        Task<AudioBook> book = Server.getAudioBook("li_004");
        waitFor(book::isCompleted);
        Task<Boolean> added = Server.addUserBook("reader@example.com", book.getResult()); // from another device
        waitFor(added::isCompleted);

        Task<User> init = User.initialize();
        waitFor(init::isCompleted);
        assertEquals("Reader", User.getInstance().name);  // getUser: the server's fields
        assertEquals(0, User.getInstance().bookIx);
        assertEquals(2, User.getBook("li_004").chapters.size());
        waitFor(() -> {
            try {
                return serverUser("reader@example.com").books.size() == 1; // updateUser posted the merged user
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the server stops answering: the next start goes on with what is stored
        User.addBookToLibrary(User.getBook("li_004"));
        User.syncToServer();
        waitFor(() -> AudioBook.get("li_004") != null);
        server.stop();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("reader@example.com", User.getInstance()._id);
        assertNotNull(User.getBook("li_004"));
        // and saving the user or its library to the server fails, where it waited forever
        for (Task<?> call : Arrays.asList(Server.saveUser(User.getInstance()),
                Server.addUserBook("reader@example.com", User.getBook("li_004")), Server.removeUserBook("reader@example.com", "li_004"))) {
            waitFor(call::isCompleted);
            assertTrue(call.isFaulted());
        }
        server = BookServerTests.start();
    }
}
