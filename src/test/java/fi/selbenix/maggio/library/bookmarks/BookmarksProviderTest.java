/*
 * Exercises BookmarksProvider against a RecordingServer whose handler keeps bookmarks in a JSON
 * array, starting with one bookmark for issue i1, page 3. The load and change helpers wrap the
 * provider's callback methods and pump until the callback has run, so each test reads as a
 * sequence of blocking calls. serverUp lets a test make every request fail with 503, to check what
 * the provider answers from what it already holds.
 */
package fi.selbenix.maggio.library.bookmarks;

import static fi.selbenix.editions.EditionsTestSupportKt.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.ads.DefaultAppdataNetworking;
import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.bookshelflist.RecordingServer;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reader's bookmarks gateway: synced with a loopback bookmarks server under the user's authorization. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarksProviderTest {
    /**
     * The server-side bookmarks. The handler changes this array on the server's threads, and the
     * tests inspect it afterwards.
     */
    private final JSONArray stored = new JSONArray();
    private boolean serverUp = true;
    private RecordingServer server;
    private Application app;
    private SharedPreferences prefs;
    private BookmarksProvider provider;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stored.put(new JSONObject("{\"description\":\"Page 3\",\"issue_uuid\":\"i1\",\"page_number\":3}"));
        server = new RecordingServer(request -> {
            if (!serverUp) {
                return new RecordingServer.Answer(503, "text/plain", new byte[0]);
            }
            switch (request.method) {
                case "GET":
                    return RecordingServer.Answer.json(stored.toString());
                case "POST":
                    try {
                        stored.put(new JSONObject(request.body));
                    } catch (org.json.JSONException e) {
                        // A POST body that is not a JSON object is refused with 400 and nothing is
                        // stored. A valid body is appended and echoed back with 201.
                        return new RecordingServer.Answer(400, "text/plain", new byte[0]);
                    }
                    return new RecordingServer.Answer(201, "application/json", request.body.getBytes());
                // Any other method, in practice DELETE, removes the first stored bookmark whatever
                // its path names. In the first test that is i1 page 3, which leaves i2 page 7 at
                // index 0 for the final assertions.
                default:
                    stored.remove(0);
                    return new RecordingServer.Answer(204, "text/plain", new byte[0]);
            }
        });
        prefs = app.getSharedPreferences("bookmarks-test", Context.MODE_PRIVATE);
        UserProfile userProfile = UserProfile.newInstance(app);
        // Every request is expected to carry exactly this header value, as the first test checks.
        userProfile.setBasicAuthorization("Basic dXNlcjpwdw==");
        AppdataNetworking networking = DefaultAppdataNetworking.create(app);
        provider = new BookmarksProvider(new URL(server.baseUrl() + "/bookmarks"), networking, prefs, userProfile,
                new AuthorizationTokenRefresher(networking, userProfile, () -> "id"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Bookmark> load() throws Exception {
        AtomicReference<List<Bookmark>> result = new AtomicReference<>();
        // A separate flag marks completion because the list handed to the callback can be null, as
        // on a first load while the server is down.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        provider.load(list -> {
            result.set(list);
            done.set(true);
            // The callback is a Kotlin function type, so from Java it must return Unit.
            return kotlin.Unit.INSTANCE;
        });
        pumpUntil(done::get);
        return result.get();
    }

    private boolean change(boolean add) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        if (add) {
            provider.addBookmark("i2", 7, "Page 7", result::set);
        } else {
            provider.removeBookmark("i1", 3, result::set);
        }
        // The Boolean stays null until the provider answers, so null means still waiting. The
        // answer says whether the server accepted the change.
        pumpUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void syncsWithTheServerAndAnswersTheReader() throws Exception {
        // Before any load, the provider knows no bookmarks.
        assertFalse(provider.isBookmarked("i1", 3));
        List<Bookmark> list = load();
        assertEquals(1, list.size());
        assertEquals("Page 3", list.get(0).getDescription());
        assertTrue(provider.isBookmarked("i1", 3));

        assertTrue(change(true));
        assertTrue(provider.isBookmarked("i2", 7));
        assertTrue(change(false));
        assertFalse(provider.isBookmarked("i1", 3));

        // Exactly one request is sent per call, in order, and the delete path names the issue and
        // the page.
        assertEquals("[GET /bookmarks, POST /bookmarks, DELETE /bookmarks/i1/3]", server.requests.toString());
        for (RecordingServer.Request request : server.requests) {
            assertEquals("Basic dXNlcjpwdw==", request.headers.get("authorization"));
        }
        assertEquals("i2", stored.getJSONObject(0).getString("issue_uuid"));
        assertEquals(7, stored.getJSONObject(0).getInt("page_number"));
    }

    @Test
    public void unreachableServerGivesTheStoredListAndRefusesChanges() throws Exception {
        // With nothing loaded yet and the server down, load yields null rather than an empty list.
        serverUp = false;
        assertNull(load());
        serverUp = true;
        load();
        // After one successful load, a load with the server down still returns the one bookmark
        // fetched earlier.
        serverUp = false;
        assertEquals(1, load().size());
        // Adding is refused while the server is down, and the refused bookmark is not reported as
        // bookmarked locally.
        assertFalse(change(true));
        assertFalse(provider.isBookmarked("i2", 7));
    }
}
