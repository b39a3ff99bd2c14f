/*
 * Checks that fetching all purchases acknowledges an unacknowledged subscription before reporting
 * it, and that both the fetch and the acknowledgement fail on a client that never connected. The
 * first test gives fetchAllPurchases a synchronous fake BillingClient that records acknowledged
 * tokens and answers queries from that record. The second test uses a real client built from the
 * Robolectric application. Both tests collect outcomes in a Result, whose single list takes either
 * the purchase descriptions or the string "failed", so it shows which callback ran and how often.
 */
package fi.selbenix.maggio.library.billing.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import fi.selbenix.maggio.library.billing.PurchaseManagerTest;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FetchAllPurchasesTest {
    /**
     * Builds a purchased subscription from Purchase's JSON form, with one product, the token
     * "token-1" and the given acknowledged flag. The Purchase constructor throws on malformed
     * JSON, which is why this method declares Exception.
     */
    static Purchase subscription(boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"fi.selbenix.maggio.library.standalone\","
                + "\"productId\":\"sub_monthly\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"autoRenewing\":true,\"acknowledged\":" + acknowledged + "}", "signature");
    }

    /**
     * A store holding one subscription that is not yet acknowledged: the test's own stand-in for
     * Play, which answers queries and acknowledgements synchronously.
     */
    static final class StoreWithOneSubscription extends BillingClient {
        /**
         * Every token passed to acknowledgePurchase, in call order. The first test expects exactly
         * one entry, so a fetch that acknowledged twice or not at all fails.
         */
        final List<String> acknowledgedTokens = new ArrayList<>();
        /**
         * One successful result, shared by every answer this store gives.
         */
        static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

        /**
         * Answers at once, on the caller's thread. For a SUBS query the single subscription reads
         * as unacknowledged until any token has been acknowledged, and as acknowledged from then
         * on. Every other product type gets an empty list, which is why the fetched descriptions
         * hold no in-app purchases.
         */
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            try {
                listener.onQueryPurchasesResponse(OK, type.equals(ProductType.SUBS)
                        ? Collections.singletonList(subscription(!acknowledgedTokens.isEmpty()))
                        : Collections.<Purchase>emptyList());
            } catch (Exception e) {
                // queryPurchasesAsync cannot declare the checked exception that subscription() may
                // throw, so it is rethrown unchecked and fails the test.
                throw new AssertionError(e);
            }
        }

        /**
         * The token is recorded before the listener is told OK, so by the time the listener runs,
         * the next query already reports the subscription as acknowledged.
         */
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acknowledgedTokens.add(params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(OK);
        }

        /**
         * Reports itself connected and ready, so the fetch goes straight to its queries.
         * startConnection and every other call the fetch is not expected to make throw, so any
         * such call fails the test.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        /**
         * A no-op rather than a throw, so a caller ending the connection does not fail the test.
         */
        @Override public void endConnection() { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void startConnection(BillingClientStateListener l) { throw new UnsupportedOperationException(); }
    }

    static final class Result implements FetchAllPurchasesResult {
        final List<Object> results = new ArrayList<>();

        @Override public void fetchedSuccessfully(InAppPurchaseDescriptions descriptions) { results.add(descriptions); }
        @Override public void fetchFailed() { results.add("failed"); }
    }

    @Test
    public void unacknowledgedPurchaseIsAcknowledgedThenFetchedAgain() throws Exception {
        StoreWithOneSubscription store = new StoreWithOneSubscription();
        Result result = new Result();
        // Waits on the results list for one recorded outcome before any assertion reads it.
        FetchAllPurchases.fetchAllPurchases(store, result);
        PurchaseManagerTest.awaitEvents(result.results, 1);

        // A single acknowledgement of token-1 shows the fetch acknowledged the purchase it found
        // and did not acknowledge it again once the store reported it as acknowledged.
        assertEquals(Collections.singletonList("token-1"), store.acknowledgedTokens);
        InAppPurchaseDescriptions descriptions = (InAppPurchaseDescriptions) result.results.get(0);
        // The in-app query answers with an empty list, so the descriptions hold only the
        // subscription, carrying the product id and token from subscription().
        assertTrue(descriptions.getInAppPurchases().isEmpty());
        assertEquals("sub_monthly", descriptions.getSubscriptions().get(0).getProductId());
        assertEquals("token-1", descriptions.getSubscriptions().get(0).getPurchaseToken());
    }

    @Test
    public void fetchAndAcknowledgeFailWithoutStore() throws Exception {
        // A real client, built with the purchases listener and the pending-purchases setting its
        // builder requires. startConnection is never called on it, so it is never connected.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((billingResult, purchases) -> { })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        Result result = new Result();
        // Against the unconnected client, the fetch records a single failure and no descriptions.
        FetchAllPurchases.fetchAllPurchases(client, result);
        PurchaseManagerTest.awaitEvents(result.results, 1);
        assertEquals(Collections.singletonList("failed"), result.results);

        // acknowledgePurchases returns a reactive stream: test() subscribes to it, await() blocks
        // until it ends, and the first error is taken.
        Throwable error = AcknowledgePurchasesKt.acknowledgePurchases(client, Collections.singletonList(subscription(false)))
                .test().await().errors().get(0);
        // The error message carries the response code the client gave, here SERVICE_DISCONNECTED
        // because the client never connected.
        assertEquals("response code: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, error.getMessage());
    }
}
