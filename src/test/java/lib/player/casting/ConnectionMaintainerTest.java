/*
 * Checks that a second start call unsubscribes the earlier polling subscription, so only one
 * poller runs. The supplier always answers false.
 */
package lib.player.casting;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;

/** The cast connection watcher: one poller at a time. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMaintainerTest {

    @Test
    public void startingAgainStopsTheEarlierPolling() {
        ConnectionMaintainer maintainer = new ConnectionMaintainer(() -> false);
        maintainer.start();
        Subscription first = maintainer.subscription;
        maintainer.start();
        assertTrue(first.isUnsubscribed());
        // The second subscription is ended by hand so its polling does not outlive the test.
        maintainer.subscription.unsubscribe();
    }
}
