/*
 * Checks that an ImpressionBeaconPoster built by makeURLDownloading requests each impression URL
 * through a URLDownloadQueue, while a local NanoHTTPD server records every hit. One URL answers
 * 500, and the test still expects both URLs to be requested.
 */
package fi.selbenix.common.networking;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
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
public class ImpressionBeaconPosterTest {
    /**
     * Written by server threads and read by the test thread, hence the synchronized list.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            // Each hit is stored as method, path and raw query, for example GET /broken?ad=1.
            hits.add(session.getMethod() + " " + session.getUri() + "?" + session.getQueryParameterString());
            // A failing beacon must not stop the others.
            return newFixedLengthResponse(session.getUri().contains("broken") ? Response.Status.INTERNAL_ERROR : Response.Status.OK, "image/gif", "");
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each feed ad's impression URL is requested once (GET), whatever the others answer. */
    @Test
    public void impressionBeaconsAreRequested() throws Exception {
        String base = "http://127.0.0.1:" + server.getListeningPort();
        ImpressionBeaconPoster poster = ImpressionBeaconPoster.Companion.makeURLDownloading(
                new URLDownloadQueue("beacons", RuntimeEnvironment.getApplication()));

        poster.postToBeacons(Arrays.asList(new URL(base + "/broken?ad=1"), new URL(base + "/impression?ad=2")));

        long deadline = System.currentTimeMillis() + 10_000;
        // Polls only the list, for up to 10 s; the main looper is not idled here.
        while (hits.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Sorted because the two requests may arrive in either order.
        List<String> sorted = new ArrayList<>(hits);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("GET /broken?ad=1", "GET /impression?ad=2"), sorted);
    }
}
