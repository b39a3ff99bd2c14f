/*
 * Runs ListAPIService, wired to real networking, parsing and a file cache, against a
 * RecordingServer that keeps a saved-articles list in memory, starting with a1. The handler takes
 * the item id from the last path segment. GET returns the whole list, PUT adds the item only while
 * putStatus is 200, and other methods remove it. The service helper builds a fresh service over
 * the same cache file with a given token supplier and collects its events. The tests then pump
 * until item ids and pending operations settle, and compare the recorded requests.
 */
package fi.selbenix.maggio.library.bookshelflist;

import static fi.selbenix.editions.EditionsTestSupportKt.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import fi.selbenix.common.rx.URLSingleFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The saved-articles list as MaggioStandaloneApp joins it: ListAPI, networking, parser, cache file, service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListAPIServiceTest {
    private final List<String> stored = new ArrayList<>(Arrays.asList("a1"));
    /**
     * The status the server answers PUT with. Any value other than 200 also leaves stored
     * unchanged.
     */
    private int putStatus = 200;
    private RecordingServer server;
    private Application app;
    private File cacheFile;
    /**
     * A token in three dot-separated parts. The middle part is the URL-safe, unpadded, unwrapped
     * Base64 of a JSON object with sub user-1, and every request must carry the token as a Bearer
     * token.
     */
    private final String jwt = "e30." + Base64.encodeToString("{\"sub\":\"user-1\"}".getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cacheFile = new File(app.getCacheDir(), "saved-articles-cache");
        server = new RecordingServer(request -> {
            // For /lists/saved-articles/a2 this gives a2. For the GET of /lists it gives lists,
            // which the GET branch ignores.
            String item = request.path.substring(request.path.lastIndexOf('/') + 1);
            switch (request.method) {
                case "GET":
                    return RecordingServer.Answer.json(listJson());
                case "PUT":
                    if (putStatus == 200) {
                        stored.add(item);
                    }
                    return new RecordingServer.Answer(putStatus, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                default:
                    stored.remove(item);
                    return RecordingServer.Answer.json("{}");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String listJson() {
        StringBuilder items = new StringBuilder();
        for (String id : stored) {
            // With stored as [a1, a2] this yields
            // {"compartments":{"saved-articles":[{"id":"a1","properties":{}},{"id":"a2","properties":{}}]}}.
            // The comma is added only once items is non-empty.
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"properties\":{}}");
        }
        return "{\"compartments\":{\"saved-articles\":[" + items + "]}}";
    }

    private ListAPIService service(String token, List<Event> events) {
        Gson gson = new Gson();
        // The token supplier returns the token as given, so the last test passes null to run with
        // no logged-in user.
        ListAPI api = new ListAPI(server.baseUrl() + "/lists", gson, () -> token);
        ListAPIParser parser = new ListAPIParser(gson);
        ListAPINetworking networking = new ListAPINetworking(api, URLSingleFactory.Companion.make(new URLDownloadQueue("test", app)), parser);
        // Every service in a test shares cacheFile, which lets a second service start from the
        // first one's cached list.
        ListAPIService service = new ListAPIService("saved-articles", 10, networking, parser, new ListAPICache(cacheFile),
                UUID::randomUUID, Looper.getMainLooper(), fi.selbenix.common.rx.UiScheduler.getScheduler());
        service.getEvents().subscribe(events::add);
        return service;
    }

    private static Set<String> ids(ListAPIService service) {
        Set<String> ids = new HashSet<>();
        // Only ids are compared, and as sets, so item order and properties do not matter.
        for (ListAPIItem item : service.getState().getComputedItems()) {
            ids.add(item.getId());
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void fetchesPutsAndDeletesWithTheBearerTokenAndCachesTheList() throws Exception {
        ListAPIService service = service(jwt, new ArrayList<>());
        service.update();
        // The first update fetches with GET and writes the cache file. Waiting on both keeps the
        // later request count exact.
        pumpUntil(() -> ids(service).equals(set("a1")) && cacheFile.exists());

        service.add("a2");
        // Waiting until no operation is pending ensures the PUT has finished before the delete is
        // issued, which keeps the request order fixed.
        pumpUntil(() -> service.getState().getOperations().isEmpty() && ids(service).equals(set("a1", "a2")));
        service.delete("a1");
        pumpUntil(() -> service.getState().getOperations().isEmpty() && ids(service).equals(set("a2")));

        assertEquals("[GET /lists, PUT /lists/saved-articles/a2, DELETE /lists/saved-articles/a1]", server.requests.toString());
        for (RecordingServer.Request request : server.requests) {
            assertEquals("Bearer " + jwt, request.headers.get("authorization"));
        }
        assertEquals(Arrays.asList("a2"), stored);

        // A new service starts from the cached list, before it asks the server.
        ListAPIService cached = service(jwt, new ArrayList<>());
        // The cache still holds only a1 from the first GET, not the later add and delete. Building
        // the service sends no request, so the count stays at three.
        pumpUntil(() -> ids(cached).equals(set("a1")));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void refusedPutReportsItsStatusAndLeavesTheListAsItWas() throws Exception {
        putStatus = 500;
        List<Event> events = new ArrayList<>();
        ListAPIService service = service(jwt, events);
        service.update();
        pumpUntil(() -> ids(service).equals(set("a1")));

        service.add("a2");
        pumpUntil(() -> events.stream().anyMatch(e -> e instanceof Event.ServiceFailure));
        Failure failure = events.stream().filter(e -> e instanceof Event.ServiceFailure)
                .map(e -> ((Event.ServiceFailure) e).getError()).findFirst().get();
        // The failure's own text is the assertion message, so an unexpected failure type shows
        // what it was.
        assertTrue(failure.toString(), failure instanceof Failure.BadStatus);
        assertEquals(500, ((Failure.BadStatus) failure).getStatusCode());
        // Once the refused operation is dropped, the list returns to a1 alone.
        pumpUntil(() -> service.getState().getOperations().isEmpty());
        assertEquals(set("a1"), ids(service));
    }

    @Test
    public void withoutALoggedInUserItAsksForLoginAndWipesTheCache() throws Exception {
        // Seeds the cache with the server's current list, a1, before any service exists.
        Files.write(cacheFile.toPath(), listJson().getBytes(StandardCharsets.UTF_8));
        List<Event> events = new ArrayList<>();
        ListAPIService service = service(null, events);
        // The service shows a1 from the cache alone, since no token is ever supplied.
        pumpUntil(() -> ids(service).equals(set("a1")));

        service.add("a2");
        pumpUntil(() -> events.stream().anyMatch(e -> e instanceof Event.ServiceFailure
                && ((Event.ServiceFailure) e).getError() instanceof Failure.AuthenticationRequired));
        service.update();
        // Without a token, the update sends nothing, deletes the cache file and empties the list,
        // so the server never sees a request.
        pumpUntil(() -> !cacheFile.exists() && ids(service).isEmpty());
        assertTrue(server.requests.isEmpty());
    }
}
