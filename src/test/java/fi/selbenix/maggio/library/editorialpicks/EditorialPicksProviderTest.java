/*
 * Checks that EditorialPicksProvider loads a picks file served by a StandInServer through a real
 * download queue. It also checks that a second load sends the file's ETag and hands back the very
 * same group object. Each test gets a fresh temporary data folder holding picks/today.json and a
 * server on a free port. load turns the provider's callback into a blocking call by idling the
 * main looper until the callback has run.
 */
package fi.selbenix.maggio.library.editorialpicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import fi.selbenix.common.urldownload.URLDownloadQueue;
import kotlin.Unit;
import standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditorialPicksProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("data");
        // The file's path under the data folder is the URL path the provider is given below.
        new File(data, "picks").mkdirs();
        Files.write(new File(data, "picks/today.json").toPath(), ("{\"title\":\"Picked for you\",\"items\":["
                + "{\"headline\":\"Front page\",\"image_url\":\"http://127.0.0.1/p1.png\","
                + "\"maggio_guid\":\"11111111-1111-4111-8111-111111111111\",\"page_number\":3}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back through getListeningPort.
        server = new StandInServer(0, data);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditorialPicksGroup load(EditorialPicksProvider provider) throws Exception {
        AtomicReference<EditorialPicksGroup> result = new AtomicReference<>();
        // The polling loop reads the callback's writes through AtomicReference.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        provider.load(group -> {
            result.set((EditorialPicksGroup) group);
            done.set(true);
            return Unit.INSTANCE;
        });
        long deadline = System.currentTimeMillis() + 10_000;
        // Queued main-looper tasks run when idle() is called, so the callback is delivered through
        // this loop; it polls every 5 ms for at most 10 s.
        while (!done.get() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!done.get()) {
            throw new AssertionError("no picks within 10 s");
        }
        return result.get();
    }

    @Test
    public void picksLoadThenTheEtagAsksOnlyForChangesAndKeepsTheGroup() throws Exception {
        URLDownloadQueue queue = new URLDownloadQueue("picks", RuntimeEnvironment.getApplication());
        EditorialPicksProvider provider = new EditorialPicksProvider(
                new URL("http://127.0.0.1:" + server.getListeningPort() + "/picks/today.json"), queue);

        EditorialPicksGroup first = load(provider);
        assertEquals("Picked for you", first.getTitle());
        assertEquals(1, first.getItems().size());
        assertEquals("11111111-1111-4111-8111-111111111111", first.getItems().get(0).getMaggioGuid());
        assertEquals(3, first.getItems().get(0).getPageNumber());

        EditorialPicksGroup second = load(provider);
        // The second load must return the first group itself rather than a newly parsed copy.
        assertSame(first, second);
        assertEquals(2, server.requests().size());
        // The first request carries no If-None-Match; the second must carry the ETag that the
        // server computes from the file's bytes.
        assertNull(server.requests().get(0).headers.get("if-none-match"));
        assertEquals(StandInServer.etagOf(Files.readAllBytes(new File(server.dataDir(), "picks/today.json").toPath())),
                server.requests().get(1).headers.get("if-none-match"));
    }
}
