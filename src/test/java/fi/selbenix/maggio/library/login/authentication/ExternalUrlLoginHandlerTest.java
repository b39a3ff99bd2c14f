/*
 * Exercises the login handler against a live entitlements endpoint: a loopback HTTP server answers
 * every request with one issued token and records the Authorization header it received. Each test
 * starts from a fresh UserProfile and fresh Provider holders, wires an EntitlementsProvider to
 * that server, and gives the handler a callback that records each completion. A test then feeds
 * view intents to checkLoginIntent. Because sign-in finishes asynchronously, the test waits on the
 * recorded completions and on the profile's stored state.
 */
package fi.selbenix.maggio.library.login.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import fi.selbenix.common.coroutines.UrlAsyncFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway;
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore;
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.EntitlementsProviderTest;
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.util.DataStorage;

import io.reactivex.subjects.SingleSubject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Signing in from an external link that LaunchActivity receives: a token, or a user name and password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExternalUrlLoginHandlerTest {
    /**
     * Bound to loopback on port 0, so the system picks a free port; the endpoint URL reads it back
     * from getAddress().
     */
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
    /**
     * The token the endpoint hands out; its claims carry the subject user-1 and the single
     * entitlement premium that the tests expect back.
     */
    private final String issued = EntitlementsProviderTest.jwt("{\"sub\":\"user-1\",\"entitlements\":[\"premium\"]}");
    private Application app;
    private UserProfile userProfile;
    /**
     * One entry per handler callback, so its size counts finished logins; rejected links add
     * nothing.
     */
    private final List<Boolean> completions = new ArrayList<>();
    private ExternalUrlLoginHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/entitlements", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // Every request gets the same 200 answer wrapping the issued token, whatever it sent.
            byte[] bytes = ("{\"token\":\"" + issued + "\"}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared, and closing the body stream ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Reset before nonNullInstance so that call builds a new profile instead of returning the
        // previous test's one.
        resetProviders();
        userProfile = UserProfile.nonNullInstance(app);
        DistFreeTokenGateway tokenGateway = new DistFreeTokenGateway(userProfile);
        UserProfilePurchasedProductsGateway.INSTANCE.configure(userProfile);
        Gson gson = new Gson();
        // Set after the reset, so these become the values the fresh holders keep.
        Provider.INSTANCE.getTokenGateway().set(tokenGateway);
        Provider.INSTANCE.getEntitlementsProvider().set(new EntitlementsProvider(
                EntitlementsEndpoint.Companion.create("http://127.0.0.1:" + server.getAddress().getPort() + "/entitlements", null),
                new UrlAsyncFactory(new URLDownloadQueue("login-test", app)), tokenGateway,
                UserProfilePurchasedProductsGateway.INSTANCE, gson, new EntitlementsAnalyticsDataStore(app, gson),
                // as MaggioStandaloneApp allows the unforced refresh: an entitlements URL and a signed-in reader
                () -> userProfile.isAuthenticated()));
        // Returns Unit because the callback is a Kotlin function type seen from Java.
        handler = new ExternalUrlLoginHandler(app, userProfile, done -> {
            completions.add(done);
            return kotlin.Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() throws Exception {
        // Stop with delay 0 closes the server at once; the reset then drops this test's profile
        // and providers before the next test.
        server.stop(0);
        resetProviders();
    }

    /**
     * Provider keeps the first value each holder gets and UserProfile its first instance for the
     * whole process: fresh ones for each test.
     */
    private static void resetProviders() throws Exception {
        // Clearing the static field makes the next nonNullInstance create a new profile.
        java.lang.reflect.Field instance = UserProfile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (Object holder : new Object[] {Provider.INSTANCE.getTokenGateway(), Provider.INSTANCE.getEntitlementsProvider()}) {
            // One fresh subject goes into both fields, so the holder's stored subject and the
            // single it exposes are the same object.
            SingleSubject<Object> subject = SingleSubject.create();
            for (String field : new String[] {"singleSubject", "single"}) {
                java.lang.reflect.Field f = holder.getClass().getDeclaredField(field);
                f.setAccessible(true);
                f.set(holder, subject);
            }
        }
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void tokenLinkSignsInAndFetchesEntitlementsWithIt() throws Exception {
        // A token in the query is enough; the handler accepts the link and signs in in the
        // background.
        assertTrue(handler.checkLoginIntent(link("https://example.invalid/login?token=abc")));
        // Waits for both the callback and the exchange; afterwards the profile holds the token the
        // endpoint issued, not the one from the link.
        EntitlementsProviderTest.await(() -> completions.size() == 1 && issued.equals(userProfile.getDistfreeToken()));
        // The link's token reached the endpoint as a Bearer authorization.
        assertEquals("Bearer abc", authorizations.get(0));
        // The entitlement comes from the issued token's claims.
        assertEquals(List.of("premium"), Provider.INSTANCE.getEntitlementsProvider().get().getCurrentEntitlements());

        // Links with neither a token nor both credentials are no login.
        assertFalse(handler.checkLoginIntent(link("https://example.invalid/login?username=ann")));
        // An intent without any link is rejected as well.
        assertFalse(handler.checkLoginIntent(new Intent(Intent.ACTION_MAIN)));
        // Rejected links never reach the callback, so the count stays at the one sign-in.
        assertEquals(1, completions.size());
    }

    /**
     * A user name and password link signs the reader in with a Basic authorization, which the
     * distribution service's requests carry; it first logs out the reader before, whose token,
     * entitlements and downloaded editions go. The entitlements provider fetches only with a token
     * or purchases, so with neither it asks nothing more and keeps none.
     */
    @Test
    public void userNameLinkLogsOutTheReaderBeforeAndStoresTheBasicAuthorization() throws Exception {
        // A token sign-in comes first, so the second link finds a reader with a token,
        // entitlements and an edition on disk to remove.
        assertTrue(handler.checkLoginIntent(link("maggiolibrary://login?token=abc")));
        EntitlementsProviderTest.await(() -> completions.size() == 1 && issued.equals(userProfile.getDistfreeToken()));
        // An edition folder in the profile's storage, with one page file in it.
        File edition = DataStorage.issueDownloadDir(app, userProfile.storageLocation(), "8e5f1c2a-0000-4000-8000-000000000001");
        assertTrue(edition.mkdirs() && new File(edition, "page-1.jpg").createNewFile());

        assertTrue(handler.checkLoginIntent(link("maggiolibrary://login?username=reader&password=secret")));
        // The edition folder disappears as part of the log-out.
        EntitlementsProviderTest.await(() -> completions.size() == 2 && !edition.exists());

        assertEquals(NetworkUtils.encodeBasicAuthorization("reader", "secret"), userProfile.getBasicAuthorization());
        assertTrue(userProfile.isAuthenticated());
        assertEquals(null, userProfile.getDistfreeToken());
        assertEquals(List.of(), Provider.INSTANCE.getEntitlementsProvider().get().getCurrentEntitlements());
        // Only the first sign-in reached the endpoint.
        assertEquals(1, authorizations.size());
    }

    /** Basic authorization is the standard Base64 alphabet ("+" and "/"), as servers decode it. */
    @Test
    public void basicAuthorizationUsesTheStandardBase64Alphabet() {
        assertEquals("Basic cmVhZGVyOnMzY3IzdD9+", NetworkUtils.encodeBasicAuthorization("reader", "s3cr3t?~"));
    }
}
