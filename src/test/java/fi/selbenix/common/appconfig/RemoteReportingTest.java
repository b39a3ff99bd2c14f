/*
 * Checks shouldAcceptRemoteReportingEvent, which decides from a list of Gson-parsed
 * RemoteReporting configs whether an event is reported, given its service, message and context
 * map. The rules in CONFIG nest. A disable rule for a message prefix holds an inner enable rule
 * that restores events whose context matches.
 */
package fi.selbenix.common.appconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RemoteReportingTest {

    // Sentry events: drop "Network" messages, except those whose context names the catalog;
    // drop every event with a "debug" context key. Other services are not filtered.
    private static final String CONFIG = "{\"services\": [\"sentry\"], \"filter_rules\": ["
            + "{\"action\": \"disable\", \"message_has_prefix\": \"Network\", \"filter_rules\": ["
            + "  {\"action\": \"Enable\", \"context_key\": \"source\", \"context_value\": \"catalog\"}]},"
            + "{\"action\": \"disable\", \"context_key\": \"debug\"}]}";

    private final List<RemoteReporting> configs =
            Collections.singletonList(new Gson().fromJson(CONFIG, RemoteReporting.class));

    private boolean accepts(String service, String message, Map<String, Object> context) {
        return RemoteReportingKt.shouldAcceptRemoteReportingEvent(configs, service, message, context);
    }

    @Test
    public void filterAcceptsOrDropsEventsByItsRules() {
        assertFalse(accepts("sentry", "Network error: timeout", Collections.singletonMap("source", "feed")));
        // Same message, but source is catalog, so the nested enable rule wins over its parent
        // disable.
        assertTrue(accepts("sentry", "Network error: timeout", Collections.singletonMap("source", "catalog")));
        assertFalse(accepts("sentry", "Crash", Collections.singletonMap("debug", true)));
        // A null context matches no context rule, and Crash lacks the Network prefix, so the event
        // is accepted.
        assertTrue(accepts("sentry", "Crash", null));
        // A service outside the config's list is accepted whatever the message.
        assertTrue(accepts("analytics", "Network error", null));
    }

    @Test
    public void firstConfigWithAnActionDecides() {
        RemoteReporting enableAll = new Gson().fromJson(
                "{\"services\": [\"*\"], \"filter_rules\": [{\"action\": \"enable\", \"all\": true}]}",
                RemoteReporting.class);
        // enableAll comes first and covers every service through *, so the Network message that
        // CONFIG alone would drop is accepted.
        List<RemoteReporting> both = Arrays.asList(enableAll, configs.get(0));

        assertTrue(RemoteReportingKt.shouldAcceptRemoteReportingEvent(both, "sentry", "Network error", null));
    }
}
