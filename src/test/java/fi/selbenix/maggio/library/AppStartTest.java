/*
 * Drives the whole app through StartApp against a local test server started once for the class.
 * The app-config route answers 404 until configServed is set, then serves its file. The test
 * therefore first sees the launch error and then the retry that reaches LibraryActivity. The
 * single test then walks the library tabs, the books page and its back button, and the settings
 * screen, checking view ids and screen text.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import standin.StandInServer;

/**
 * The app's start: LaunchActivity syncs the app config from the stand-in (while the request fails,
 * the launch screen shows the error code and retries) and opens the library;
 * there the bottom tabs switch pages, each keeping its own (the books tab shows the book library),
 * and the top bar opens the settings.
 * The app starts once per process, so one test runs the start and the steps after it.
 * Native graphics gives the whole started app its own sandbox, so its process-wide state
 * (Provider, UserProfile) does not reach the other tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private static StandInServer server;
    /**
     * Volatile because the server's handler reads it on the server's own threads while the test
     * thread sets it.
     */
    private static volatile boolean configServed;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.createDefault();
        // Until configServed is true, every app-config request gets 404 with a text body, and the
        // launch screen is expected to show error 100.1.
        server.handle("/v4/appconfig", request -> configServed ? server.serveFile(request) : StandInServer.text(NanoHTTPD.Response.Status.NOT_FOUND, "no app config"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startReachesTheLibraryWhoseTabsAndTopBarWork() throws Exception {
        // configServed is still false here, so the launch screen can only be showing the failed
        // request.
        Activity activity = StartApp.launch(3000);
        TextView error = activity.findViewById(R.id.launch_activity_connection_error);
        assertTrue(error.isShown());
        assertEquals("Could not load the app data (error 100.1). Retrying shortly.", error.getText().toString());
        // From here on the retry is served the config file, and until waits up to 60_000 for the
        // library activity.
        configServed = true;
        activity = StartApp.until(LibraryActivity.class, activity, 60_000);
        assertEquals(LibraryActivity.class, activity.getClass());
        // Confirms at least one request reached the app-config route.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("v4/appconfig")));
        String screen = StartApp.screen(activity);
        assertTrue(screen, screen.contains("Front page") && screen.contains("Sport"));

        activity = StartApp.step(activity, "tap:Sport");
        // Sport is the second tab, hence page index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.m_viewpager)).getCurrentItem());
        // The books tab: the books config's library in its colours, under the app's top bar with
        // the miniplayer; a book's page has the bar's back button, which goes back to the list.
        activity = StartApp.step(activity, "tap:Books");
        View book = StartApp.findByText(activity.getWindow().getDecorView(), "The Lighthouse Keeper – Aino Virta");
        // The background of the book item's grandparent must carry the books config's colour,
        // compared as an ARGB int.
        assertEquals(0xFFF4EFE6, ((ColorDrawable) ((View) book.getParent().getParent()).getBackground()).getColor());
        // One child in the miniplayer container shows that the app's top bar with its miniplayer
        // stays above the books tab.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.m_top_bar_miniplayer_container)).getChildCount());
        // Opening the book and pressing Back returns to the list, where another quoted title is
        // still shown.
        activity = StartApp.step(StartApp.step(activity, "tap:The Lighthouse Keeper – Aino Virta"), "tap:Back");
        assertTrue(StartApp.screen(activity).contains("\"Northern Rivers – Elias Koski\""));
        activity = StartApp.step(activity, "tap:My news");
        String myNews = StartApp.screen(activity);
        assertTrue(myNews, myNews.contains("m_local_news_title \"My news\""));
        // My news replaces the news pages, so Front page is absent from the screen.
        assertFalse(myNews, myNews.contains("Front page"));
        activity = StartApp.step(activity, "tap:News");
        String news = StartApp.screen(activity);
        assertTrue(news, news.contains("Front page") && !news.contains("m_local_news_title"));
        // Returning to News keeps the Sport page picked earlier at index 1, which shows that each
        // tab keeps its own page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.m_viewpager)).getCurrentItem());

        View settingsButton = activity.findViewById(R.id.m_appbar_settings_button);
        assertEquals(View.VISIBLE, settingsButton.getVisibility());
        settingsButton.performClick();
        // Gives the settings screen 500 ms to open before its contents are read.
        StartApp.runFor(500);
        String settings = StartApp.screen(activity);
        assertTrue(settings, settings.contains("#settings_recycler_view") && settings.contains("Download news"));
    }
}
