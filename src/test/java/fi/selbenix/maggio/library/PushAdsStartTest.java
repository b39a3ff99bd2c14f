/*
 * Drives one full app start through StartApp against a StandInServer and checks, within a single
 * test, the push registration, the notification permission request, the sport feed's banner,
 * analytics consent and a push topic change. The server is started once for the class and records
 * push registrations and analytics events, and the assertions read these back. StartApp's launch,
 * step and runFor move the app forward by running the main looper. Order matters: the token and
 * the notification setting must be in place before launch, and the consent probes are checked only
 * after polling for delivery.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;
import standin.StandInServer;

/**
 * From the app's start: the push token is registered with its topics, notifications are asked
 * for, the sport feed shows its banner, analytics consent stops and starts the events, and a topic
 * switched on in the push settings is registered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "fi.selbenix.maggio.library.start.pushanalytics") // own sandbox: the app starts once per process
public class PushAdsStartTest {
    /**
     * Shared by the whole class; its recorded push registrations and analytics events are what the
     * assertions read.
     */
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

    private static boolean sent(String eventName) {
        // Matches on a substring of each recorded event's text, so any event whose text contains
        // the name counts.
        return server.analyticsEvents.events().stream().anyMatch(e -> e.toString().contains(eventName));
    }

    @Test
    public void startRegistersTheTokenAsksForNotificationsShowsTheBannerAndFollowsConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The token Firebase handed over earlier (here Firebase has no Play services to make one).
        AndroidVersionUtils.legacyPreferences(app).edit().putString("push_instance_token", "stored-token").commit();
        // Set before launch so that the first registration reports notifications_enabled as false.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Waits up to sixty seconds for LibraryActivity to be resumed.
        Activity activity = StartApp.launch(60_000);

        // Coming to the foreground registers the token with the topics on by default.
        JSONObject registration = server.pushRegistrations.registration("stored-token");
        assertEquals("[\"breaking\"]", registration.getJSONArray("topics").toString());
        assertFalse(registration.getBoolean("notifications_enabled"));
        // On API 33+ with notifications off, the library asks for the permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The sport feed's banner loads once scrolled to; its cell takes the ad's height and its impression is counted.
        activity = StartApp.step(activity, "tap:Sport");
        View feed = StartApp.findByText(activity.getWindow().getDecorView(), "Derby ends level after late equaliser");
        // Walks up the parents from the headline's text view until it reaches the NestedScrollView
        // that scrolls the feed.
        while (!(feed instanceof NestedScrollView)) {
            feed = (View) feed.getParent();
        }
        // Scrolls down 400 pixels so that the banner's cell is reached, and runFor then gives the
        // ad half a second to load.
        feed.scrollTo(0, 400);
        StartApp.runFor(500);
        View placeholder = StartApp.findByText(activity.getWindow().getDecorView(), "Ad");
        // The "Ad" placeholder is a direct child of the ad view, so its parent is the
        // AdManagerAdView.
        AdManagerAdView ad = (AdManagerAdView) placeholder.getParent();
        assertEquals("/standin/feed_banner", ad.getAdUnitId());
        assertEquals(1, ad.getManualImpressionCount());
        float density = activity.getResources().getDisplayMetrics().density;
        // The cell is taken as the ad's grandparent view.
        View cell = (View) ad.getParent().getParent();
        // The expected height is (100 + 2 × 8) dp scaled by the density and rounded: at density
        // 2.0 that is 116 × 2 = 232 pixels.
        assertEquals(Math.round((100 + 2 * 8) * density), cell.getHeight());

        // Withdrawn consent drops events; given consent sends them again.
        PrivacyPolicyConsent consent = (PrivacyPolicyConsent) Provider.INSTANCE.getPrivacyPolicyConsent().get();
        // Toggles the same consent object the library reads, so the event written between the two
        // calls is written while consent is withheld.
        consent.setHasConsent(false);
        LibraryAnalytics.INSTANCE.write(Event.create("Consent probe: off"));
        consent.setHasConsent(true);
        LibraryAnalytics.INSTANCE.write(Event.create("Consent probe: on"));
        // Polls in up to fifty rounds of 100 ms, about five seconds, because the event reaches the
        // server only after the looper and background work have run.
        for (int i = 0; i < 50 && !sent("Consent probe: on"); i++) {
            StartApp.runFor(100);
        }
        assertTrue(sent("Consent probe: on"));
        // Checked only after the later "on" probe has arrived, so the earlier "off" probe had at
        // least as long to arrive and did not.
        assertFalse(sent("Consent probe: off"));

        // The Sport topic switched on in the push settings (over the news strip's Sport tab)
        // registers the token again with it.
        StartApp.step(activity, "tap:#m_appbar_settings_button", "scroll:Manage notifications", "tap:Manage notifications", "tap:Sport");
        // The same token is registered again, now with both topics and in this order.
        assertEquals("[\"breaking\",\"sport\"]", server.pushRegistrations.registration("stored-token").getJSONArray("topics").toString());
    }
}
