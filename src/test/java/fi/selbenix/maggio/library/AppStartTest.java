package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

/**
 * The app's start: LaunchActivity syncs the app config from the stand-in and opens the library.
 * Native graphics gives the whole started app its own sandbox, so its process-wide state
 * (Provider, UserProfile) does not reach the other tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.createDefault();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startReachesTheLibraryWithTheConfiguredNewsTabs() {
        Activity activity = StartApp.launch(60_000);
        assertEquals(LibraryActivity.class, activity.getClass());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("v4/appconfig")));
        String screen = StartApp.screen(activity);
        assertTrue(screen, screen.contains("Front page") && screen.contains("Sport"));
    }
}
