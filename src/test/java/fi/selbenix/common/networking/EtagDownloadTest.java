/*
 * Checks EtagDownload's conditional download against a local NanoHTTPD server. A 200 hands the new
 * ETag and body to the delegate, and a later request carries that ETag in If-None-Match and gets a
 * 304. A server error reports FAILED and leaves the kept ETag unchanged. Each download goes
 * through a URLDownloadQueue, and the download helper idles the main looper while polling until
 * the Store delegate records a result.
 */
package fi.selbenix.common.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EtagDownloadTest {

    /** Serves /config with ETag "v1" (304 when asked with it); any other path is a 500. */
    static class Server extends NanoHTTPD {
        /**
         * Records the If-None-Match header of each /config request in order, null when absent, so
         * the test can see what the client sent.
         */
        final List<String> ifNoneMatch = new ArrayList<>();

        Server() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (!session.getUri().equals("/config")) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "broken");
            }
            // NanoHTTPD stores header names in lower case, hence the lower-case key.
            String etag = session.getHeaders().get("if-none-match");
            ifNoneMatch.add(etag);
            if ("\"v1\"".equals(etag)) {
                return newFixedLengthResponse(Response.Status.NOT_MODIFIED, "text/plain", "");
            }
            Response response = newFixedLengthResponse(Response.Status.OK, "application/json", "{\"a\":1}");
            response.addHeader("ETag", "\"v1\"");
            return response;
        }
    }

    /** Keeps the ETag and the body of the last full download, as an app-config store would. */
    static class Store implements EtagDownload.Delegate {
        String etag;
        String body;
        EtagDownload.Result result;

        @Override
        public String getEtag() {
            return etag;
        }

        @Override
        public void setEtag(String etag) {
            this.etag = etag;
        }

        @Override
        public void onDownloadCompleted(URLDownload download, EtagDownload.Result result) {
            // The body is kept only on SUCCESS, so a NOT_MODIFIED or FAILED result leaves the
            // earlier body in place.
            if (result == EtagDownload.Result.SUCCESS) {
                body = download.getResponseAsUTF8String();
            }
            this.result = result;
        }
    }

    private final Server server = new Server();
    private URLDownloadQueue queue;

    @Before
    public void setUp() throws Exception {
        server.start();
        queue = new URLDownloadQueue("test", RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs one download of the path through the queue and returns what reached the delegate. */
    private EtagDownload.Result download(String path, Store store) throws Exception {
        // Cleared first, so the wait below ends only on this download's result.
        store.result = null;
        URL url = new URL("http://127.0.0.1:" + server.getListeningPort() + path);
        new EtagDownload(queue.getUrlDownloadFactory().downloadToMemory(url), queue).download(store);
        // Polls for up to 10 s, idling the main looper each round so that work posted there,
        // including the delegate callback, can run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (store.result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (store.result == null) {
            throw new AssertionError("no result within 10 s");
        }
        return store.result;
    }

    @Test
    public void okStoresBodyAndEtagThenNotModifiedKeepsThem() throws Exception {
        Store store = new Store();

        assertEquals(EtagDownload.Result.SUCCESS, download("/config", store));
        assertEquals("\"v1\"", store.etag);
        assertEquals("{\"a\":1}", store.body);

        assertEquals(EtagDownload.Result.NOT_MODIFIED, download("/config", store));
        // The first request sent no ETag; the second sent the stored "v1", which made the server
        // answer 304.
        assertEquals(Arrays.asList(null, "\"v1\""), server.ifNoneMatch);
        assertEquals("\"v1\"", store.etag);
        assertEquals("{\"a\":1}", store.body);
    }

    @Test
    public void serverErrorReachesTheListenerAsFailedAndKeepsTheEtag() throws Exception {
        Store store = new Store();
        store.etag = "\"old\"";

        // The failure leaves the preset "old" ETag in place and stores no body.
        assertEquals(EtagDownload.Result.FAILED, download("/broken", store));
        assertEquals("\"old\"", store.etag);
        assertNull(store.body);
    }
}
