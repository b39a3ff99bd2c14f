/*
 * Checks that NetworkStateProvider turns connectivity broadcasts into values on its connection
 * listener, reports only changes of state, and stops reporting once monitoring is disabled.
 */
package fi.selbenix.common.networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateProviderTest {

    /**
     * Sends a CONNECTIVITY_ACTION broadcast, with EXTRA_NO_CONNECTIVITY set only for a lost
     * connection, and idles the main looper so the registered receiver runs before the caller
     * checks.
     */
    private static void broadcast(Application app, boolean noConnectivity) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (noConnectivity) {
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionLostAndRegainedReachSubscribers() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkStateProvider provider = new NetworkStateProvider(app, true);
        List<Boolean> received = new ArrayList<>();
        provider.getConnectionListener().subscribe(received::add);

        broadcast(app, true);
        broadcast(app, false);
        // already connected: nothing new to tell
        broadcast(app, false);

        // Three broadcasts give two values: false on the loss, true on the regain, and nothing for
        // the repeated connected state.
        assertEquals(Arrays.asList(false, true), received);

        provider.setMonitoringEnabled(false);
        // With monitoring off, a loss broadcast adds nothing.
        broadcast(app, true);
        assertEquals(2, received.size());
    }
}
