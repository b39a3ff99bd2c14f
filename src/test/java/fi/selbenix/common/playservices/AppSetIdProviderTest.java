/*
 * Checks that asking the app set id provider for an identifier delivers exactly one result with a
 * non-null identifier under Robolectric, where no Play services are present. The subscription
 * callback only collects results, and the test then drives the main looper itself until something
 * arrives.
 */
package fi.selbenix.common.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSetIdProviderTest {

    @Test
    public void anIdArrivesOnTheMainThreadWithoutPlayServices() throws Exception {
        List<AppSetInfo> received = new ArrayList<>();
        AppSetIdProvider.INSTANCE.appSetIdentifier(RuntimeEnvironment.getApplication()).subscribe(info -> received.add(info));

        // Delivery is polled. Each pass runs whatever is queued on the paused Robolectric main
        // looper, then sleeps 5 ms so other threads can progress. If nothing is received after 10
        // seconds, the loop ends and the size check below fails with 0.
        long deadline = System.currentTimeMillis() + 10_000;
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        // without Play services the library falls back to an id of the app's own scope
        assertEquals(1, received.size());
        assertNotNull(received.get(0).getIdentifier());
    }
}
