/*
 * Tests LibraryAnalytics, a process-wide singleton. Its private configured flag and pending-event
 * list are reset through reflection, one event is written before configuration, then two
 * RecordingLoggers are configured and events are written from the main thread and from a worker
 * thread. The assertions read what each logger received: the names in order, and the attributes
 * merged into one event. A second test feeds WebViewHttpEventProcessor malformed analytics calls
 * and passes if none of them throws.
 */
package fi.selbenix.maggio.library.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator;
import fi.selbenix.maggio.library.analytics.EventIdDecorator;
import fi.selbenix.maggio.library.analytics.ScreenIdProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryAnalyticsTest {
    /**
     * Keeps every logged event in order and ignores the other logger callbacks, so a test can
     * compare names and attributes.
     */
    static class RecordingLogger implements LibraryEventLogger {
        final List<Event> events = new ArrayList<>();

        @Override
        public void onCreate(Context context) {
        }

        @Override
        public void setGlobalAttributes(JSONObject globalAttributes) {
        }

        @Override
        public void logEvent(Event event) {
            events.add(event);
        }

        @Override
        public void onSessionEnd() {
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            for (Event event : events) {
                names.add(event.getName());
            }
            return names;
        }
    }

    /**
     * Events (one written before analytics is configured, one written off the main thread) reach
     * every logger with the external attributes, the sign-in state and the session, screen and
     * event ids.
     */
    @Test
    public void eventsReachEveryConfiguredLoggerWithAttributesAndIds() throws Exception {
        LibraryAnalytics analytics = LibraryAnalytics.INSTANCE;
        // The analytics object lives for the process: an earlier test may have configured it or left
        // events waiting.
        java.lang.reflect.Field configured = LibraryAnalytics.class.getDeclaredField("configured");
        configured.setAccessible(true);
        // The fields are static, hence null as the target. With configured false, the write below
        // happens before configuration, and the test expects it to reach both loggers once they
        // are configured.
        configured.set(null, false);
        java.lang.reflect.Field pending = LibraryAnalytics.class.getDeclaredField("pendingEvents");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
        // Written before configure, yet it must arrive first at both loggers.
        analytics.write(Event.create("First launch"));
        RecordingLogger first = new RecordingLogger();
        RecordingLogger second = new RecordingLogger();
        ScreenIdProvider screen = () -> "screen-1";
        analytics.configure(Arrays.asList(first, second), new AnalyticsSessionIdCoordinator(), EventIdDecorator.INSTANCE, screen);
        analytics.startSession();
        Map<String, Object> external = new HashMap<>();
        external.put("AccessLevel", "free");
        external.put("UserToken", "jwt");
        analytics.addExternalAttributes(external);
        // Added and then removed, so UserToken must be absent from later events while AccessLevel
        // stays.
        analytics.removeExternalAttribute("UserToken");
        analytics.setSignedIn(true);
        analytics.write(Event.create("Settings: external link tapped").withAttribute("URL", "https://example.com/terms"));
        // Written from another thread; join makes sure the write call has returned before the main
        // looper is idled.
        Thread worker = new Thread(() -> analytics.write(Event.create("Did navigate to app tab").withAttribute("TabIdentifier", "news")));
        worker.start();
        worker.join();
        // Runs whatever the writes queued on the main looper, so all three events are delivered
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("First launch", "Settings: external link tapped", "Did navigate to app tab"), first.names());
        assertEquals(first.names(), second.names());
        // Index 1 is the event written after configure, with the attributes set, the sign-in state
        // set and the session started.
        Map<String, Object> tapped = first.events.get(1).getAttributes();
        assertEquals("https://example.com/terms", tapped.get("URL"));
        assertEquals("free", tapped.get("AccessLevel"));
        assertFalse(tapped.containsKey("UserToken"));
        assertEquals(true, tapped.get("SignedIn"));
        assertEquals("screen-1", tapped.get("ScreenId"));
        assertNotNull(tapped.get("SessionId"));
        assertNotNull(tapped.get("EventId"));
        assertEquals("news", first.events.get(2).getAttributes().get("TabIdentifier"));
    }

    /** Page analytics calls whose data is not JSON or not of the expected shape are ignored. */
    @Test
    public void pageAnalyticsCallsWithDataOfAnotherShapeAreIgnored() {
        WebViewHttpEventProcessor processor = new WebViewHttpEventProcessor();
        // An empty string, a payload that is a string, and a payload whose params is an array:
        // each must be dropped without an exception, since the test asserts nothing beyond not
        // throwing.
        processor.processEvent("richie.triggerAnalyticsEvent", "", null, null);
        processor.processEvent("richie.triggerAnalyticsEvent", "{\"payload\":\"open\"}", null, null);
        processor.processEvent("richie.triggerAnalyticsEvent", "{\"payload\":{\"name\":\"open\",\"params\":[]}}", null, null);
    }
}
