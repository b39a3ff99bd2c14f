package fi.selbenix.maggio.library.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import fi.selbenix.common.coroutines.UrlAsyncFactory;
import fi.selbenix.editions.DownloadInfoException;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.library.billing.InAppBillingPurchase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.observers.TestObserver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The entitlements refresh against a loopback server that plays the entitlements endpoint: it
 * records each request and answers with the status, headers and body the test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EntitlementsProviderTest {
    static final class MemoryGateways implements TokenGateway, PurchasedProductsGateway {
        String token;
        InAppPurchaseDescriptions purchases;

        @Override public String getToken() { return token; }
        @Override public void setToken(String token) { this.token = token; }
        @Override public InAppPurchaseDescriptions getPurchasedProducts() { return purchases; }
        @Override public void setPurchasedProducts(InAppPurchaseDescriptions purchases) { this.purchases = purchases; }
    }

    private HttpServer server;
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
    private int status = 200;
    private String responseBody = "";
    private String logoutHeader;
    private final MemoryGateways gateways = new MemoryGateways();
    private final Gson gson = new Gson();

    public static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** A token as the entitlements server signs it; the app reads its claims only. */
    public static String jwt(String claimsJson) {
        return base64Url("{\"alg\":\"ES256\",\"typ\":\"JWT\"}") + "." + base64Url(claimsJson) + ".c2lnbmF0dXJl";
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/entitlements", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Authorization"),
                    body.toString(StandardCharsets.UTF_8)});
            if (logoutHeader != null) {
                exchange.getResponseHeaders().add("richie-logout", logoutHeader);
            }
            byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/editions", exchange -> {
            requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestURI().toString()});
            // the issue server: no token, no access; a token without the entitlement is refused
            exchange.sendResponseHeaders(exchange.getRequestHeaders().getFirst("Authorization") == null ? 400 : 403, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private EntitlementsProvider provider() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/entitlements";
        return new EntitlementsProvider(EntitlementsEndpoint.Companion.create(url, null),
                new UrlAsyncFactory(new URLDownloadQueue("entitlements-test", RuntimeEnvironment.getApplication())),
                gateways, gateways, gson, new EntitlementsAnalyticsDataStore(RuntimeEnvironment.getApplication(), gson),
                () -> true);
    }

    @Test
    public void tokenIsFetchedWithThePurchasesStoredAndDecoded() throws Exception {
        String issued = jwt("{\"sub\":\"user-1\",\"entitlements\":[\"premium\",\"archive\"]}");
        responseBody = "{\"token\":\"" + issued + "\",\"analytics_data\":{\"tier\":\"premium\"}}";
        gateways.token = "signed-in-token";
        gateways.purchases = new InAppPurchaseDescriptions(Collections.emptyList(), Collections.singletonList(
                new InAppBillingPurchase(true, "GPA.1", "fi.selbenix.maggio.library.standalone", "sub_monthly", 1L, 0, null, "token-1")));
        EntitlementsProvider provider = provider();

        boolean[] done = {false};
        provider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe(unit -> done[0] = true);
        await(() -> done[0]);

        String[] request = requests.get(0);
        assertEquals("POST", request[0]);
        assertEquals("Bearer signed-in-token", request[1]);
        JSONObject purchase = new JSONObject(request[2]).getJSONArray("subscriptions").getJSONObject(0);
        assertEquals("token-1", purchase.getString("purchaseToken"));
        assertEquals(issued, gateways.token);
        assertEquals(List.of("premium", "archive"), provider.getCurrentEntitlements());
        assertEquals("user-1", new Jwt(gateways.token).getSub());
        assertEquals("premium", provider.getAnalyticsData().get("tier"));
    }

    @Test
    public void editionDownloadIsRefusedWithoutEntitlements() throws Exception {
        EditionsDownloadInfoProviderImpl downloadInfoProvider = new EditionsDownloadInfoProviderImpl(
                new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/editions"),
                new UrlAsyncFactory(new URLDownloadQueue("editions-test", RuntimeEnvironment.getApplication())), provider());

        TestObserver<?> anonymous = downloadInfoProvider.downloadInfo("issue-1", false).test();
        await(() -> anonymous.errorCount() == 1);
        anonymous.assertError(DownloadInfoException.NoEntitlements.INSTANCE);
        assertEquals(null, requests.get(0)[1]);
        assertEquals("/editions/issue-1.json?accepted_variants=m2021%2Cm2017", requests.get(0)[2]);

        gateways.token = jwt("{\"sub\":\"user-1\",\"entitlements\":[]}");
        TestObserver<?> signedIn = downloadInfoProvider.downloadInfo("issue-1", false).test();
        await(() -> signedIn.errorCount() == 1);
        signedIn.assertError(DownloadInfoException.InvalidEntitlements.INSTANCE);
        assertEquals("Bearer " + gateways.token, requests.get(1)[1]);
    }

    @Test
    public void unauthorizedAnswerWithLogoutHeaderAsksForLogout() throws Exception {
        status = 401;
        logoutHeader = "1";
        gateways.token = "expired-token";
        EntitlementsProvider provider = provider();
        List<Object> logouts = new ArrayList<>();
        List<EntitlementsUpdate> updates = new ArrayList<>();
        provider.getUnauthorizedResponseObservable().subscribe(logouts::add);
        provider.getEntitlementsUpdate().subscribe(updates::add);

        assertTrue(provider.refreshEntitlementsIgnoringExpiry());
        await(() -> !updates.isEmpty());

        assertEquals(1, logouts.size());
        assertTrue(updates.get(0) instanceof EntitlementsUpdate.Failure);
        assertEquals("expired-token", gateways.token);
    }

    /** A forced refresh asked for while another is in flight starts none of its own and ends with that one. */
    @Test
    public void aRefreshWithCallbackDuringAnotherRefreshEndsWithIt() throws Exception {
        responseBody = "{\"token\":\"" + jwt("{\"sub\":\"user-1\",\"entitlements\":[]}") + "\"}";
        gateways.token = "signed-in-token";
        EntitlementsProvider provider = provider();

        assertTrue(provider.refreshEntitlementsIgnoringExpiry());
        boolean[] done = {false};
        provider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe(unit -> done[0] = true);
        await(() -> done[0]);

        assertEquals(1, requests.size());
    }
}
