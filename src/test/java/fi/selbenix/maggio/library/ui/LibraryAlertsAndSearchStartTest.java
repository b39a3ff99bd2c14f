/*
 * Starts the whole app once through StartApp while the server returns an app config changed to
 * hold an alert and a top-bar search button. The single test then checks, in order: the config
 * alert's dialog and its button; an alert carried in an issues.json that the test writes, which
 * shows when a sync-end broadcast arrives; and the search button opening the search fragment.
 * StartApp supplies the launch, the screen text, taps, run time and the record of intents sent to
 * other apps.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.StartApp;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.SearchNewsFragment;
import fi.selbenix.maggio.library.standalone.R;
import standin.StandInServer;

/**
 * The library screen started from the app's start with an app config that holds an alert and a
 * search button: the alert shows as a dialog whose button opens its URL, an alert in the issues
 * feed shows when an issues sync ends, and the top bar's search button opens the search screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "fi.selbenix.maggio.library.start.uiswiper") // own sandbox: the app starts once per process
public class LibraryAlertsAndSearchStartTest {
    /**
     * The two alerts' button URLs differ, so each opened intent shows which alert it came from.
     */
    private static final String CONFIG_ALERT_URL = "http://127.0.0.1:8765/news/feeds/front.json";
    private static final String FEED_ALERT_URL = "http://127.0.0.1:8765/news/feeds/sport.json";
    /**
     * Shared by the whole class: started once before all tests and stopped once after them.
     */
    private static StandInServer server;

    private static JsonObject alert(String identifier, String title, String url) {
        // The JSON is built by joining strings, so identifier, title and url must not contain
        // quotes or backslashes. Each alert gets exactly one button, titled Read more.
        return JsonParser.parseString("{\"identifier\": \"" + identifier + "\", \"title\": \"" + title
                + "\", \"buttons\": [{\"title\": \"Read more\", \"action_url\": \"" + url + "\"}]}").getAsJsonObject();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.createDefault();
        // The stored app config is read from the server's data folder and changed in memory. The
        // file on disk is left as it was.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(
                new File(server.dataDir(), "v4/appconfig").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        config.add("alert", alert("service-break", "Service break tonight", CONFIG_ALERT_URL));
        config.getAsJsonObject("top_bar").add("search", JsonParser.parseString(
                "{\"icon\": \"TabSearch\", \"icon_colors\": \"1E6FD9\", \"search_base_url\": \"http://127.0.0.1:8765/news/search?q=%s\"}"));
        // Encoded once, so every request for /v4/appconfig gets the same changed bytes.
        byte[] served = config.toString().getBytes(StandardCharsets.UTF_8);
        server.handle("/v4/appconfig", request -> server.serveBytes(request, served, "application/json"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void clickOnlyButtonAndExpectUrl(AlertDialog dialog, String url) {
        assertTrue(dialog.isShowing());
        // The dialog's only item is the button title. Clicking it must start an ACTION_VIEW intent
        // whose data is the alert's URL.
        assertEquals("Read more", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // intents.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void alertsShowAndOpenTheirUrlsAndSearchOpensTheSearchScreen() throws Exception {
        Activity activity = StartApp.launch(60_000);
        assertEquals(LibraryActivity.class, activity.getClass());
        // The config alert is captured before the tap so that the test can later check it has
        // closed.
        AlertDialog configAlert = ShadowAlertDialog.getLatestAlertDialog();
        // The screen text doubles as the failure message, so a missing title shows what was on
        // screen.
        assertTrue(StartApp.screen(activity), StartApp.screen(activity).contains("\"Service break tonight\""));
        // Its button, tapped in the dialog's window, starts the browser with its URL.
        activity = StartApp.step(activity, "tap:Read more");
        // A tap through the dialog's window shows up in StartApp.otherApps as the action and URL
        // joined by a space.
        assertEquals(List.of("android.intent.action.VIEW " + CONFIG_ALERT_URL), StartApp.otherApps);
        assertFalse(configAlert.isShowing());

        // An issues sync saves the feed as issues.json and ends with its broadcast.
        File issuesJson = DataStorage.issuesJsonFile(activity, UserProfile.nonNullInstance(activity).storageLocation());
        issuesJson.getParentFile().mkdirs();
        // The feed holds no issues, only the alert.
        JsonObject feed = JsonParser.parseString("{\"issues\": []}").getAsJsonObject();
        feed.add("alert", alert("new-app", "A new app is out", FEED_ALERT_URL));
        Files.write(issuesJson.toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("fi.selbenix.maggio.library.intent.action.SYNC_END")
                .putExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 300)
                .putExtra("fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS", true));
        // Gives the receiver time to read the file and show the new dialog.
        StartApp.runFor(200);
        AlertDialog feedAlert = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be a new one, not the config alert that has already closed.
        assertNotSame(configAlert, feedAlert);
        clickOnlyButtonAndExpectUrl(feedAlert, FEED_ALERT_URL);

        // The button checked here comes from the top_bar search entry added in startServer.
        View search = activity.findViewById(R.id.m_appbar_search_button);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        StartApp.runFor(500);
        // After the click and the run time, a visible SearchNewsFragment must be among the
        // activity's fragments.
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof SearchNewsFragment && fragment.isVisible()));
    }
}
