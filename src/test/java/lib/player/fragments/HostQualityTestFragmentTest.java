/*
 * Runs the host quality dialog against a local JDK HttpServer whose three paths answer with a
 * 4096-byte body, a 404 with a short body, or headers with no body. test opens the dialog for a
 * path, or takes one already shown, and checks it shows the host. It then clicks the test button
 * and waits for the message to become a result, an error code or a failure. One test covers all
 * three outcomes and the state of HostQualityTester's shared OkHttp connection pool. The other
 * recreates the activity and checks that the restored dialog still runs.
 */
package lib.player.fragments;

import static lib.player.fragments.PlayPickerFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dradefen.activities.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;

import lib.player.R;
import lib.player.core.HostQualityTester;

import okhttp3.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The host quality test reads a host's answer (HostQualityTester) and shows the result or the error. */
@RunWith(RobolectricTestRunner.class)
public class HostQualityTestFragmentTest {
    com.sun.net.httpserver.HttpServer host;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back from getAddress.
        host = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers after a short delay, as a remote host does: the fragment subscribes to the
        // tester's messages just after the request starts, and an earlier answer is not seen
        host.createContext("/", exchange -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean found = exchange.getRequestURI().getPath().equals("/media.mp3");
            // the connection drops before the body
            boolean dropped = exchange.getRequestURI().getPath().equals("/dropped.mp3");
            // Both 200 paths announce a length of 4096, so the dropped path promises a body it
            // never sends. 9 is the byte length of "not found".
            exchange.sendResponseHeaders(found || dropped ? 200 : 404, found || dropped ? 4096 : 9);
            if (!dropped) exchange.getResponseBody().write(found ? new byte[4096] : "not found".getBytes());
            exchange.close();
        });
        host.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server without waiting for open exchanges to finish.
        host.stop(0);
    }

    String test(String path) throws InterruptedException {
        HostQualityTestFragment fragment = new HostQualityTestFragment("http://127.0.0.1:" + host.getAddress().getPort() + path);
        fragment.show(activity.getSupportFragmentManager(), path);
        waitFor(() -> fragment.getView() != null);
        return test(fragment);
    }

    String test(HostQualityTestFragment fragment) throws InterruptedException {
        TextView message = fragment.requireView().findViewById(R.id.text_message);
        assertTrue(message.getText().toString(), message.getText().toString().equals("127.0.0.1"));
        fragment.requireView().findViewById(R.id.button_test).performClick();
        // The pattern matches the three possible endings: "Result", "Error code" or "Failed to
        // reached <host>", each followed by ": " and more text.
        waitFor(() -> message.getText().toString().matches("(Result|Error code|Failed to reached .*?): .*"));
        return message.getText().toString();
    }

    @Test
    public void showsTheResultOrTheHostsError() throws Exception {
        // A result is a word followed by a whole number in parentheses, which may be negative,
        // then "kbps".
        assertTrue(test("/media.mp3").matches("Result: \\w+ \\(-?\\d+\\)kbps"));
        assertTrue(test("/missing.mp3").equals("Error code: 404"));
        // the error page is left unread, but the answer is closed: its connection waits idle
        ConnectionPool pool = HostQualityTester.INSTANCE.getOkHttpClient().connectionPool();
        // Every connection in the pool is idle, so the unread 404 response holds none of them.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
        assertTrue(test("/dropped.mp3").startsWith("Failed to reached "));
    }

    @Test
    public void theDialogIsBuiltAgainAfterARotation() throws Exception {
        new HostQualityTestFragment("http://127.0.0.1:" + host.getAddress().getPort() + "/media.mp3").show(activity.getSupportFragmentManager(), "test");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("test") != null);
        // recreate destroys the activity and builds a new one, as a rotation does. The dialog is
        // then found again by its tag in the new activity's fragment manager.
        controller.recreate();
        HostQualityTestFragment fragment = (HostQualityTestFragment) controller.get().getSupportFragmentManager().findFragmentByTag("test");
        waitFor(() -> fragment.getView() != null);
        assertTrue(test(fragment).startsWith("Result: "));
    }
}
