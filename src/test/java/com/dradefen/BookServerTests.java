package com.dradefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.dradefen.classes.User;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import servers.BookServer;

/**
 * Set-up shared by the tests against the book server stand-in (port 8808, fixed by R.string.server_host);
 * as a class rule it runs the stand-in around a test class.
 */
public class BookServerTests extends ExternalResource {
    BookServer server;

    @Override
    protected void before() throws Exception {
        server = start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Starts the stand-in on its fresh data, retrying while another test run still holds the port. */
    public static BookServer start() throws Exception {
        BookServer server = new BookServer("stubs/servers/data/books.json");
        for (int i = 0; ; i++) {
            try {
                server.start(8808);
                return server;
            } catch (BindException e) {
                if (i == 40) throw e;
                Thread.sleep(250);
            }
        }
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The server's user as it stands (through the app's own getUser call). */
    public static User serverUser(String id) throws Exception {
        bolts.Task<User> task = com.dradefen.classes.Server.getUser(id);
        waitFor(task::isCompleted);
        return task.getResult();
    }

    /** Stores reader@example.com as the signed-in user, so MainActivity opens no sign-up screen. */
    public static User signIn() {
        User user = User.getInstance();
        user._id = "reader@example.com";
        user.name = "Reader";
        user.save();
        return user;
    }

    /** The list of the popup menu shown last (androidx PopupMenu shows it in a PopupWindow). */
    public static ListView popup() {
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static String titles(ListView list) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle());
        return titles.toString();
    }
}
