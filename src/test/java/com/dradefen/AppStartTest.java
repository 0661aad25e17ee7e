/*
 * Runs the BookServer on port 8808 with its books.json data for the whole class, then starts
 * MainActivity under Robolectric. It prints the drawer titles and the first fragment's class, then
 * checks four drawer items and that the first fragment is AlbumsFragment. The server starts once
 * before any test and stops after the last one.
 */
package com.dradefen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.dradefen.activities.MainActivity;
import com.dradefen.fragments.AlbumsFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.BookServer;

/** Starts the app as its host does (the book server stand-in, App, then the launcher) and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static BookServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BookServer("stubs/servers/data/books.json");
        server.start(8808);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void showsTheDrawerAndTheAlbums() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that was posted during set-up, so the menu and fragment are in place
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder screen = new StringBuilder("Drawer:");
        for (int i = 0; i < menu.size(); i++) screen.append("\n  ").append(menu.getItem(i).getTitle());
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        // A missing fragment prints "none" instead of throwing, so the screen is printed before
        // the assertion below fails.
        screen.append("\nFirst screen: ").append(first == null ? "none" : first.getClass().getSimpleName());
        System.out.println(screen);

        // Only the presence of these four items is checked; the drawer may hold more.
        for (int id : new int[]{R.id.nav_audiobooks, R.id.nav_playlist, R.id.nav_settings, R.id.nav_about})
            assertNotNull(menu.findItem(id));
        assertTrue(first instanceof AlbumsFragment);
    }
}
