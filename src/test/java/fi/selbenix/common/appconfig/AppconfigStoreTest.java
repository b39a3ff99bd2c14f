/*
 * Checks how AppconfigStore keeps an app config. A JSON string passed to setAppConfig is parsed
 * into an EditionsConfig and written to shared preferences. Any later store built on the same
 * preferences and key reads it back and replays it to subscribers of its listener. Malformed JSON
 * is rejected, and the kept value stays as it was.
 */
package fi.selbenix.common.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppconfigStoreTest {

    private static final String CONFIG = "{\"editions\": {\"richie_app_id\": \"app-1\","
            + " \"editions_issue_metadata_url\": \"https://example.com/meta\"}}";

    /**
     * Every store in these tests uses this one preferences file, so a second store sees what the
     * first wrote.
     */
    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE);
    }

    @Test
    public void keepsAConfigAndReplaysItToANewStoreAndItsSubscribers() {
        AppconfigStore<EditionsConfig> store = new AppconfigStore<>(EditionsConfig.class, preferences(), "editions");
        assertNull(store.getAppconfig());

        assertTrue(store.setAppConfig(CONFIG));
        assertEquals("app-1", store.getAppconfig().getRichieAppId());

        // a later start reads the kept config back and hands it to whoever subscribes
        AppconfigStore<EditionsConfig> replayed = new AppconfigStore<>(EditionsConfig.class, preferences(), "editions");
        List<EditionsConfig> received = new ArrayList<>();
        // The subscriber receives the kept config as soon as it subscribes, with no new
        // setAppConfig call.
        replayed.getAppconfigListener().subscribe(received::add);
        assertEquals(1, received.size());
        assertEquals("https://example.com/meta", received.get(0).getEditionsIssueMetadataUrl().toString());
        // The raw JSON string is kept exactly as given.
        assertEquals(CONFIG, replayed.getAppconfigJsonString());
    }

    @Test
    public void malformedConfigIsRejectedAndTheKeptOneStays() {
        AppconfigStore<EditionsConfig> store = new AppconfigStore<>(EditionsConfig.class, preferences(), "editions");
        assertTrue(store.setAppConfig(CONFIG));

        // A truncated document returns false; the next lines show that both the live store and a
        // fresh one still hold app-1.
        assertFalse(store.setAppConfig("{\"editions\": "));

        assertEquals("app-1", store.getAppconfig().getRichieAppId());
        assertEquals("app-1", new AppconfigStore<>(EditionsConfig.class, preferences(), "editions")
                .getAppconfig().getRichieAppId());
    }
}
