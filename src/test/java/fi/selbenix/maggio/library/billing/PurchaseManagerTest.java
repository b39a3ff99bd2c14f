/*
 * Runs the real PurchaseManager and records each callback of PurchaseManager.Events as a short
 * name in a list, then compares that list after waiting for a given number of entries. Because the
 * billing client answers from its own threads, awaitEvents first polls the list size with
 * EntitlementsProviderTest.await and then idles the main looper so that posted callbacks have run.
 * Each test gets a new instance, and so a new activity and an empty event list.
 */
package fi.selbenix.maggio.library.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.TestProductDetails;

import fi.selbenix.maggio.library.entitlements.EntitlementsProviderTest;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The real Play Billing client under Robolectric: no Play Store is installed, so the client
 * reports billing unavailable and every operation answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PurchaseManagerTest {
    /**
     * Only startPurchase adds the product identifier, so the tests can tell which product each
     * purchase attempt was for.
     */
    static final class RecordingEvents implements PurchaseManager.Events {
        final List<String> events = new ArrayList<>();

        @Override public void onSingleProductsUpdating() { events.add("singleUpdating"); }
        @Override public void onSingleProductsReceived(List<InAppBillingProduct> products) { events.add("singleReceived"); }
        @Override public void onSingleProductsFailed() { events.add("singleFailed"); }
        @Override public void onSubscriptionProductsUpdating() { events.add("subscriptionsUpdating"); }
        @Override public void onSubscriptionProducts(List<InAppBillingProduct> products) { events.add("subscriptionsReceived"); }
        @Override public void onSubscriptionProductsFailed() { events.add("subscriptionsFailed"); }
        @Override public void onStartPurchase(InAppBillingProduct purchase) { events.add("startPurchase " + purchase.identifier); }
        @Override public void onPurchaseStarted() { events.add("purchaseStarted"); }
        @Override public void onStartPurchaseFailed() { events.add("startPurchaseFailed"); }
        @Override public void onPurchaseCompleted(InAppPurchaseDescriptions descriptions) { events.add("purchaseCompleted"); }
        @Override public void onPurchaseCanceled() { events.add("purchaseCanceled"); }
        @Override public void onPurchaseFailed() { events.add("purchaseFailed"); }
        @Override public void onRestoreStarted() { events.add("restoreStarted"); }
        @Override public void onRestoreCompleted(InAppPurchaseDescriptions descriptions) { events.add("restoreCompleted"); }
        @Override public void onRestoreFailed() { events.add("restoreFailed"); }
    }

    private final RecordingEvents events = new RecordingEvents();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the main looper until [count] events arrived; the client answers from its own threads. */
    public static void awaitEvents(List<?> events, int count) throws InterruptedException {
        // Waits until at least count events are present; the idle afterwards runs any work still
        // queued on the main looper.
        EntitlementsProviderTest.await(() -> events.size() >= count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void productPricesReportBillingUnavailable() throws Exception {
        new PurchaseManager(activity, "single_issue", "bundle", new String[] {"sub_monthly"}, events);
        // Both the single and the subscription query report updating and then failed; the names
        // are compared as sets, so the order between the two kinds is not checked.
        awaitEvents(events.events, 4);
        assertEquals(new HashSet<>(Arrays.asList("singleUpdating", "subscriptionsUpdating", "singleFailed", "subscriptionsFailed")),
                new HashSet<>(events.events));
    }

    @Test
    public void purchaseAndSubscriptionChangeDoNotStartWithoutStore() throws Exception {
        // With null single ids only the subscription query runs, and its two events are awaited
        // and cleared so that the list holds only purchase events.
        PurchaseManager manager = new PurchaseManager(activity, null, null, new String[] {"sub_monthly"}, events);
        awaitEvents(events.events, 2);
        events.events.clear();
        InAppBillingProduct product = new InAppBillingProduct(TestProductDetails.subscription("sub_monthly"));
        manager.purchase(product);
        // The counts are cumulative, because the list is not cleared between the purchase and the
        // subscription change: 2 after the first, 4 after the second.
        awaitEvents(events.events, 2);
        manager.updateSubscription(product, "old-token");
        awaitEvents(events.events, 4);
        assertEquals(Arrays.asList("startPurchase sub_monthly", "startPurchaseFailed", "startPurchase sub_monthly", "startPurchaseFailed"),
                events.events);
    }

    @Test
    public void restoreFailsWithoutStore() throws Exception {
        // With no product ids given, the test expects only the restore's two events in the list.
        PurchaseManager manager = new PurchaseManager(activity, null, null, null, events);
        manager.restorePurchases();
        awaitEvents(events.events, 2);
        assertEquals(Arrays.asList("restoreStarted", "restoreFailed"), events.events);
    }
}
