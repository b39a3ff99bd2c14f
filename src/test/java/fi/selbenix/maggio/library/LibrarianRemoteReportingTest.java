/*
 * Checks that remote-reporting filter rules, parsed from an app config, keep matching error
 * reports from Sentry while other reports still reach it. Before each test Sentry gets a
 * beforeSend hook that records every event in a list and returns null, so nothing is delivered.
 * After each test the filter rules are emptied and Sentry is closed, so the next test starts from
 * a fresh setup.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.io.model.AppConfig;
import io.sentry.Sentry;
import io.sentry.SentryEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibrarianRemoteReportingTest {
    /**
     * Filled only by the beforeSend hook, so its size is the number of reports that got past
     * Librarian's filter rules.
     */
    private final List<SentryEvent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // A DSN that points nowhere; beforeSend keeps each event that Sentry would send, and drops it.
        Sentry.init(options -> {
            options.setDsn("https://public@127.0.0.1:9/1");
            options.setBeforeSend((event, hint) -> {
                sent.add(event);
                return null;
            });
        });
    }

    @After
    public void tearDown() {
        // Empties the rules so that a disable rule set by one test cannot filter reports in a
        // later one.
        Librarian.setRemoteReportingConfig(new ArrayList<>());
        Sentry.close();
    }

    @Test
    public void reportsThatTheAppConfigDisablesNeverReachSentry() {
        AppConfig config = new Gson().fromJson("{\"remote_reporting\":[{\"services\":[\"sentry\"],\"filter_rules\":["
                + "{\"action\":\"disable\",\"message_has_prefix\":\"not modified\"}]}]}", AppConfig.class);
        Librarian.setRemoteReportingConfig(config.remoteReporting);

        // The message begins with the rule's prefix "not modified", so the disable rule matches
        // and no event is recorded.
        Librarian.reportError("not modified: issues", new IllegalStateException("304"));
        assertEquals(0, sent.size());

        IllegalStateException error = new IllegalStateException("broken");
        Librarian.reportError("issues unreadable", error);
        assertEquals(1, sent.size());
        // assertSame shows that the recorded event carries the very throwable passed to
        // reportError.
        assertSame(error, sent.get(0).getThrowable());
    }
}
