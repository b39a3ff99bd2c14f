/*
 * Exercises the ad manager end to end under Robolectric against a local HTTP server that is
 * started and stopped around each test. The server answers the ad selector with an entity tag, and
 * with a not-modified reply when the client sends that tag back; it also answers the user token
 * and records every request line. A networking wrapper redirects the manager's downloads to that
 * server's port. The manager's private factory and methods are reached through reflection, and the
 * tests wait by pumping until a condition holds.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fi.selbenix.editions.EditionsTestSupportKt.pumpUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import fi.iki.elonen.NanoHTTPD;
import fi.selbenix.ads.interfaces.AppdataNetworking;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.AdViewContainer;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.googleads.GoogleAdViewProvider;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdManagerTest {
    /**
     * One slot with one alternative offering two sizes; the banner test asks for 360 by 640 and
     * expects the 320 by 50 size.
     */
    static final String SELECTOR = "{\"slots\": {\"front-top\": {\"ad_provider\": \"google\", \"ad_data\": "
            + "{\"alternatives\": [{\"ad_unit_id\": \"/1234/front\", \"max_width\": 599, "
            + "\"valid_ad_sizes\": [{\"width\": 320, \"height\": 50}, {\"width\": 728, \"height\": 90}]}]}}}}";

    /** The appdata server: the ad selector with an ETag (304 when the client has it) and tokens. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Port 0 lets the system pick a free port, which is read back through getListeningPort.
     */
    final NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            String ifNoneMatch = session.getHeaders().get("if-none-match");
            // Each entry is the URI, the If-None-Match value and the SDK version header, separated
            // by spaces; a missing header shows as "null".
            requests.add(session.getUri() + " " + ifNoneMatch + " " + session.getHeaders().get("richie-sdk-version"));
            if (session.getUri().equals("/appdata/v1/app1/ad-selector.json")) {
                // Only the exact quoted tag the server handed out earns a 304; anything else gets
                // the full selector again.
                if ("\"s1\"".equals(ifNoneMatch)) {
                    return newFixedLengthResponse(Response.Status.NOT_MODIFIED, "application/json", "");
                }
                Response response = newFixedLengthResponse(Response.Status.OK, "application/json", SELECTOR);
                response.addHeader("ETag", "\"s1\"");
                return response;
            }
            if (session.getUri().equals("/appdata/v1/app1/user-token")) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"token\": \"user-42\"}");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
    };

    /** The app's appdata networking, pointed at this test's server instead of the configured port. */
    class TestNetworking implements AppdataNetworking {
        /**
         * Wraps the app's own networking so queueing and download behaviour stay real; only the
         * URL's host and port are rewritten.
         */
        final DefaultAppdataNetworking networking = new DefaultAppdataNetworking(
                new URLDownloadQueue("appdata", RuntimeEnvironment.getApplication()));

        @Override
        public URLDownload downloadToMemory(URL url) {
            try {
                // getFile keeps the path and query while the scheme, host and port switch to the
                // local server; a malformed URL surfaces as an IllegalStateException.
                return networking.downloadToMemory(new URL("http", "127.0.0.1", server.getListeningPort(), url.getFile()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void queueDownload(URLDownload download) {
            networking.queueDownload(download);
        }

        @Override
        public void queueDownload(URLDownload download, boolean prioritized) {
            networking.queueDownload(download, prioritized);
        }

        @Override
        public UrlDownloadFactory getUrlDownloadFactory() {
            // Returns this wrapper, so the download factory the manager uses is this wrapper as
            // well.
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // JUnit creates a new test instance per test, so each test gets its own server and an
        // empty request log.
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As AdsPrivateApi reaches them. */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds only methods declared on AdManager itself with exactly these
        // parameter types; a null target calls a static method.
        Method method = AdManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    static AdManager create(Application application, AppdataNetworking networking) throws Exception {
        // The app identifier app1 matches the paths the server answers.
        return (AdManager) call(null, "create",
                new Class<?>[]{Application.class, String.class, StorageOption.class, AppdataNetworking.class, boolean.class},
                application, "app1", StorageOption.INTERNAL, networking, true);
    }

    /**
     * The ad selector download names the slot's provider; that provider's banner loads at the
     * size that fits the width. Asking again sends the ETag and keeps the selector on 304.
     */
    @Test
    public void adSelectorPicksTheSlotProviderAndTheBannerLoadsAtItsSize() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AdManager adManager = create(application, new TestNetworking());
        // Before setUsesSlotAds no selector has been fetched, so the slot is unknown.
        assertNull(adManager.slotAd("front-top"));

        adManager.setUsesSlotAds();
        // The download completes asynchronously; pumpUntil keeps pumping until the selector has
        // been parsed.
        pumpUntil(() -> adManager.slotAd("front-top") != null);
        AdManager.SlotAd slotAd = adManager.slotAd("front-top");
        assertEquals("google", slotAd.adProvider);
        // A slot that the selector does not name gives null.
        assertNull(adManager.slotAd("back-page"));

        AdViewProviderRegistry registry = new AdViewProviderRegistry();
        registry.register(new GoogleAdViewProvider("google"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        registry.updateContext(activity);
        AdViewContainer banner = registry.createAdView(slotAd.adProvider, slotAd.adData, 360, 640);
        assertNotNull(banner);
        boolean[] loaded = {false};
        banner.load(() -> {
            loaded[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        pumpUntil(() -> loaded[0]);
        AdManagerAdView view = (AdManagerAdView) banner.getView();
        assertEquals("/1234/front", view.getAdUnitId());
        assertEquals(320, view.getAdSize().getWidth());
        assertEquals(50, view.getAdSize().getHeight());
        float density = activity.getResources().getDisplayMetrics().density;
        // The ad size is in dp and the layout params are in pixels, hence the density factor; at
        // density 1 both are 320 by 50.
        assertEquals(Math.round(320 * density), view.getLayoutParams().width);
        assertEquals(Math.round(50 * density), view.getLayoutParams().height);
        View placeholder = view.getChildAt(0);
        // The first child of the banner view takes the banner's height.
        assertEquals(Math.round(50 * density), placeholder.getLayoutParams().height);

        // Remembers the count so the wait below ends only on a new request.
        int before = requests.size();
        call(adManager, "invalidate", new Class<?>[0]);
        pumpUntil(() -> requests.size() > before);
        // The second fetch sends the tag from the first reply, so the server answers 304.
        assertEquals("/appdata/v1/app1/ad-selector.json \"s1\" 202312007", requests.get(requests.size() - 1));
        // Runs the queued main-thread work so the 304 handling finishes before the slot is checked
        // again; the slot survives, because a not-modified reply keeps the cached selector.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("google", adManager.slotAd("front-top").adProvider);
    }

    /** The user token comes from the appdata server once, then from the event store. */
    @Test
    public void userTokenIsDownloadedOnceAndThenKept() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AdManager adManager = create(application, new TestNetworking());
        // An AtomicReference because the listener may be called on another thread.
        AtomicReference<String> token = new AtomicReference<>();
        IAnalyticsUserTokenDownloader.TokenListener listener = new IAnalyticsUserTokenDownloader.TokenListener() {
            @Override
            public void onReceivedToken(String received) {
                token.set(received);
            }

            @Override
            public void onFailedTokenDownload() {
                // Failure is recorded as a value too, so the wait ends instead of timing out.
                token.set("failed");
            }
        };
        call(adManager, "getUserToken", new Class<?>[]{IAnalyticsUserTokenDownloader.TokenListener.class}, listener);
        pumpUntil(() -> token.get() != null);
        assertEquals("user-42", token.get());

        // Cleared so the next wait ends only on the second manager's answer.
        token.set(null);
        // A new manager with the same app identifier; the count below shows its token came from
        // the store, not from a second request.
        AdManager again = create(application, new TestNetworking());
        call(again, "getUserToken", new Class<?>[]{IAnalyticsUserTokenDownloader.TokenListener.class}, listener);
        pumpUntil(() -> token.get() != null);
        assertEquals("user-42", token.get());
        long tokenRequests = requests.stream().filter(r -> r.startsWith("/appdata/v1/app1/user-token")).count();
        assertEquals(1, tokenRequests);
    }

    /**
     * The ad manager's store and the HTTP event logger's, of one app identifier, open the same
     * file at once: both open (the ad manager's user token depends on it).
     */
    @Test
    public void twoStoresOfOneIdentifierOpenedAtOnceBothOpen() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        // Twenty rounds, each with a new identifier, so every round opens fresh files and has
        // another chance to hit an overlapping open.
        for (int round = 0; round < 20; round++) {
            String identifier = "app" + round;
            // The barrier releases both threads together, so the two constructors overlap.
            CyclicBarrier barrier = new CyclicBarrier(2);
            List<Future<AnalyticsEventStore>> stores = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                stores.add(threads.submit(() -> {
                    barrier.await();
                    // Runnable::run executes the store's work inline on the calling thread, which
                    // keeps both opens inside the overlap.
                    return new AnalyticsEventStore(application, Runnable::run, Runnable::run, identifier, new LocalUserTokenProvider("token"));
                }));
            }
            for (Future<AnalyticsEventStore> store : stores) {
                // get rethrows, wrapped, any exception from the constructor, which fails the test.
                assertNotNull(store.get());
            }
        }
        threads.shutdown();
    }
}
