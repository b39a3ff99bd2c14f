/*
 * Checks that restartAppIfIdentifierHasChanged restarts only for a new identifier. The first call
 * with restart-1 starts ProcessPhoenix's activity, which carries LaunchActivity as the intent to
 * relaunch. A second call with the same id starts nothing, so the identifier is remembered between
 * calls in the same application.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsRestartTest {
    @Test
    public void aNewRestartIdRestartsThroughProcessPhoenixOnceAndTheSameIdDoesNot() {
        Application app = RuntimeEnvironment.getApplication();

        AppUtils.INSTANCE.restartAppIfIdentifierHasChanged(app, "restart-1");
        Intent phoenix = shadowOf(app).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        // ProcessPhoenix carries the intents to relaunch in this extra, and the test expects the
        // first one to target LaunchActivity.
        ArrayList<Intent> relaunch = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals("fi.selbenix.maggio.library.ui.LaunchActivity", relaunch.get(0).getComponent().getClassName());

        AppUtils.INSTANCE.restartAppIfIdentifierHasChanged(app, "restart-1");
        // Null means no further activity was started, since the earlier one was already taken off
        // the queue by getNextStartedActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
