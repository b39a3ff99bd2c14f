/*
 * Drives an HttpEventLogger against a local NanoHTTPD server, and reads the logger's SQLite event
 * store directly to check that events wait there until a send succeeds. The server records each
 * posted batch together with the request's user agent. The serverUp flag decides whether it
 * answers 500 or 200, and the Consent stub's accepted flag is toggled to stop and restart logging.
 * The test thread and the server threads share batches and serverUp, hence the synchronized list
 * and the volatile flag.
 */
package fi.selbenix.common.analytics.http;

import static org.junit.Assert.assertEquals;
import static fi.selbenix.editions.EditionsTestSupportKt.pumpUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpEventLoggerTest {
    final List<JSONObject> batches = Collections.synchronizedList(new ArrayList<>());
    volatile boolean serverUp = false;
    /**
     * Port 0 lets the system pick a free port, read later through getListeningPort.
     */
    final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            try {
                Map<String, String> files = new java.util.HashMap<>();
                // The body is parsed before the serverUp check, so it is read on every request;
                // NanoHTTPD puts a non-form POST body under the postData key.
                session.parseBody(files);
                if (!serverUp) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "down");
                }
                JSONObject batch = new JSONObject(files.get("postData"));
                batch.put("userAgent", session.getHeaders().get("user-agent"));
                batches.add(batch);
                return newFixedLengthResponse(Response.Status.OK, "application/json", "{}");
            } catch (Exception e) {
                // Any parse failure answers 400 with the exception text, and nothing is recorded.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
            }
        }
    };

    /** The privacy choice: the "richie" key accepted or not. */
    static class Consent implements PrivacyPolicyConsentInterface {
        /**
         * Set from the test thread between logEvent calls; every method reads it on each call, so
         * a change applies from the next check on.
         */
        boolean accepted = true;

        @Override public void addListener(PrivacyPolicyConsentListener listener) { }
        @Override public boolean hasPrivacyConsentForKey(String key) { return accepted && key.equals("richie"); }
        @Override public List<String> getAcceptedKeys() { return accepted ? List.of("richie") : List.of(); }
        @Override public String getIabString() { return ""; }
        @Override public String getUsString() { return ""; }
        @Override public String getAnalyticsPrivacyPolicyConsentString() { return accepted ? "richie" : ""; }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The rows in the event store's EVENTS table; -1 while the store has not created it. */
    long storedEvents(Application application) {
        // Returns -1 both when the file is absent and when the EVENTS table cannot be queried, so
        // a pumpUntil waiting for 1 or 0 keeps waiting instead of failing.
        java.io.File file = application.getDatabasePath("richie-analytics-app1.db");
        if (!file.exists()) {
            return -1;
        }
        // Opened read-only and closed in finally, so polling holds no lasting handle on the
        // logger's database.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(database, "EVENTS");
        } catch (android.database.sqlite.SQLiteException e) {
            return -1;
        } finally {
            database.close();
        }
    }

    /**
     * Events are kept in the event store's SQLite table until the server takes them (a failed
     * send keeps them); withdrawn consent drops events and the unsent ones, and given consent
     * starts sending again.
     */
    @Test
    public void eventsAreKeptUntilSentAndConsentStopsAndStartsThem() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Map<String, BoundParameter> parameters = new LinkedHashMap<>();
        parameters.put("source", new BoundParameter.Constant("app"));
        // An Attribute parameter is filled from a named value; the device assertion below shows
        // AppSetIdentifier resolving to the appset-1 id given to the constructor.
        parameters.put("device", new BoundParameter.Attribute("AppSetIdentifier"));
        HttpAnalyticsConfiguration configuration = new HttpAnalyticsConfiguration(
                "http://127.0.0.1:" + server.getListeningPort() + "/analytics/events", "app1", null, parameters, null);
        Consent consent = new Consent();
        HttpEventLogger logger = new HttpEventLogger(configuration, "appset-1", new URLDownloadQueue("events", application),
                "TestAgent/1", () -> consent, "push-1");
        logger.onCreate(application);
        // The Brand assertion below shows these global attributes merged into each event's
        // parameters.
        logger.setGlobalAttributes(new JSONObject().put("Brand", "daily"));

        logger.logEvent(Event.create("Article: closed").withAttribute("Section", "news"));
        // While serverUp is false, any send attempt meets the 500 answer; the sleep and the looper
        // idle let pending work run before checking that the event was still kept.
        pumpUntil(() -> storedEvents(application) == 1);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storedEvents(application));

        serverUp = true;
        // onSessionEnd starts a send now that the server accepts, and the stored row disappears
        // only after the batch has arrived.
        logger.onSessionEnd();
        pumpUntil(() -> batches.size() == 1);
        pumpUntil(() -> storedEvents(application) == 0);
        JSONObject sent = batches.get(0).getJSONArray("events").getJSONObject(0);
        // The event name is sent as a JSON array, even for a single name.
        assertEquals(new JSONArray().put("Article: closed").toString(), sent.getJSONArray("name").toString());
        JSONObject sentParameters = sent.getJSONObject("parameters");
        assertEquals("news", sentParameters.getString("Section"));
        assertEquals("daily", sentParameters.getString("Brand"));
        assertEquals("app", sentParameters.getString("source"));
        assertEquals("appset-1", sentParameters.getString("device"));
        assertEquals("appset-1", sent.getString("richieUserToken"));
        assertEquals("app1", sent.getString("richieAppIdentifier"));
        assertEquals("TestAgent/1", batches.get(0).getString("userAgent"));

        // With consent withdrawn, the next event is not sent: after 200 ms and an idle loop there
        // is still only one batch.
        consent.accepted = false;
        logger.logEvent(Event.create("Settings: open"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, batches.size());

        consent.accepted = true;
        logger.logEvent(Event.create("Settings: login"));
        // After consent returns, only Settings: login arrives, so the event logged without consent
        // was dropped rather than kept for later.
        pumpUntil(() -> batches.size() == 2);
        JSONArray second = batches.get(1).getJSONArray("events");
        assertEquals(1, second.length());
        assertEquals("[\"Settings: login\"]", second.getJSONObject(0).getJSONArray("name").toString());
    }
}
