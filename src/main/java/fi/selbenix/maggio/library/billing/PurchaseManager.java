/*
 * Wraps a billing connector to load details of one-off and subscription products, start purchases
 * and subscription changes, and fetch or restore owned purchases, reporting progress through an
 * Events listener. The constructor builds the connector with processPurchase as its
 * purchase-result callback and immediately requests both product lists. purchase and
 * updateSubscription store the product in mActivePurchase once the flow has started;
 * processPurchase handles only a result that matches it (or a failed result with no purchase list
 * while one is pending), maps it to completed, canceled or failed, and then clears it. After
 * dispose the public entry points return early or post nothing.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate;
import fi.selbenix.maggio.library.billing.operations.PurchasePreCheckResult;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import io.reactivex.functions.BiConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Helper class that manages billing service connection, transaction and product list updates.
public class PurchaseManager {
    /**
     * Callbacks come in groups per flow: an updating or started call, then a received, completed
     * or failed outcome.
     */
    public interface Events {
        void onSingleProductsUpdating();

        void onSingleProductsReceived(List<InAppBillingProduct> products);
        void onSingleProductsFailed();

        void onSubscriptionProductsUpdating();

        void onSubscriptionProducts(List<InAppBillingProduct> products);
        void onSubscriptionProductsFailed();

        void onStartPurchase(InAppBillingProduct purchase);

        void onPurchaseStarted();
        void onStartPurchaseFailed();

        void onPurchaseCompleted(InAppPurchaseDescriptions descriptions);
        void onPurchaseCanceled();
        void onPurchaseFailed();

        void onRestoreStarted();
        void onRestoreCompleted(InAppPurchaseDescriptions descriptions);
        void onRestoreFailed();
    }

    // Outside callback interface
    private Events mEvents;

    /**
     * Both are nulled by dispose, and the methods below check them before use.
     */
    private Activity mActivity;
    private BillingServiceConnector mBillingServiceConnector;

    private final String mSingleProductIdentifier;
    /**
     * Package-private, unlike the other identifiers; it is also used to flag returned products as
     * bundles.
     */
    final String mBundleProductIdentifier;
    private final String[] mSubscriptionProductIdentifiers;

    /**
     * Holds at most one pending purchase, so starting a second flow replaces the first, and a
     * later result for the first product no longer matches.
     */
    private InAppBillingProduct mActivePurchase;

    /**
     * Collects only the non-null one-off identifiers, e.g. single "a" with a null bundle gives
     * ["a"]; both null gives an empty list, and updateSingleProducts then sends no request.
     */
    private ArrayList<String> getSingleIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        if (mSingleProductIdentifier != null) {
            identifiers.add(mSingleProductIdentifier);
        }
        if (mBundleProductIdentifier != null) {
            identifiers.add(mBundleProductIdentifier);
        }
        return identifiers;
    }

    public PurchaseManager(
            Activity activity,
            String singleProductIdentifier,
            String bundleProductIdentifier,
            String[] subscriptionProductIdentifiers,
            Events events) {
        mActivity = activity;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;
        mEvents = events;
        // Created before the updates below, which return early while the connector is null.
        mBillingServiceConnector = new BillingServiceConnector(mActivity, this::processPurchase);

        // Both requests start from construction, so the listener passed in receives the updating
        // events at once.
        updateSingleProducts();
        updateSubscriptionProducts();
    }

    // Helper method to handle null `mEvents`
    final void postEvent(EventsRunnable runnable) {
        // Reads the field once so the null check and the call use the same listener.
        Events events = mEvents;
        if (events != null) {
            runnable.run(events);
        }
    }

    public interface EventsRunnable {
        void run(Events events);
    }

    private void processPurchase(BillingResult billingResult, List<Purchase> purchases) {
        // A failed purchase may arrive without a purchase list; its result is still reported for the active purchase.
        boolean isNullResultWithPurchase = mActivePurchase != null && purchases == null
            && billingResult.getResponseCode() != BillingResponseCode.OK;

        // Example: with "x" pending, a null list and a non-OK code, the second flag is true, so
        // the result is reported and cleared; with nothing pending, the call returns and the state
        // stays unchanged.
        if (!purchaseMatchesExpectedPurchase(purchases) && !isNullResultWithPurchase) {
            return;
        }

        processPurchaseResult(billingResult);
        // Cleared after handling so a repeated callback for the same result no longer matches and
        // is ignored.
        mActivePurchase = null;
    }

    private void processPurchaseResult(BillingResult billingResult) {
        // An item already owned counts as success; both cases report descriptions from a fresh
        // fetch of all purchases rather than from the callback's purchase list.
        switch (PurchasePreCheckResult.Companion.preCheckPurchaseResult(billingResult)) {
            case OK:
            case ITEM_ALREADY_OWNED:
                fetchAllPurchases(new FetchAllPurchasesResult() {
                    @Override
                    public void fetchedSuccessfully(InAppPurchaseDescriptions descriptions) {
                        postEvent(events -> events.onPurchaseCompleted(descriptions));
                    }

                    @Override
                    public void fetchFailed() {
                        postEvent(Events::onPurchaseFailed);
                    }
                });
                break;
            case CANCELED:
                postEvent(Events::onPurchaseCanceled);
                break;
            // Any other pre-check outcome is reported as a failed purchase.
            default:
                postEvent(Events::onPurchaseFailed);
                break;
        }
    }

    // Returns true if the given purchase matches the purchase started most recently.
    private boolean purchaseMatchesExpectedPurchase(List<Purchase> purchases) {
        if (mActivePurchase == null || purchases == null) {
            return false;
        }

        // Exactly one purchase is required; an empty list or several purchases in one callback do
        // not match.
        if (purchases.size() != 1) {
            return false;
        }

        Purchase purchaseItem = purchases.get(0);
        ArrayList<String> productIds = new ArrayList<>();
        // Product ids are read from the purchase JSON, either as a list or as a single id
        productIds.addAll(purchaseItem.getProducts());
        // A purchase listing several products, e.g. ["a", "b"], is rejected even if one of them is
        // the pending product.
        if (productIds.size() != 1) {
            return false;
        }

        // Matches on the identifier of the product stored when the purchase started.
        return productIds.get(0).equals(mActivePurchase.identifier);
    }

    // --------------------------------------------------------------------------------
    // Single purchase product updates
    // --------------------------------------------------------------------------------

    private void updateSingleProducts() {
        if (mBillingServiceConnector == null) {
            return;
        }

        ArrayList<String> productIdentifiers = getSingleIdentifiers();
        // With no identifiers, neither the updating event nor a request is sent.
        if (productIdentifiers.size() > 0) {
            postEvent(Events::onSingleProductsUpdating);
            // "inapp" and "subs" are the product type strings of the Play Billing library for
            // one-off products and subscriptions.
            mBillingServiceConnector.updateProductDetails("inapp", productIdentifiers, new ProductDetailsUpdate.UpdateProductsResult() {
                @Override
                public void productsUpdated(List<InAppBillingProduct> products) {
                    for (InAppBillingProduct product : products) {
                        // With a null bundle identifier, equals(null) is false, so no product is
                        // flagged.
                        if (product.identifier.equals(mBundleProductIdentifier)) {
                            product.setIsBundleProduct(true);
                        }
                    }

                    postEvent(events -> events.onSingleProductsReceived(products));
                }

                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for product.");
                    postEvent(Events::onSingleProductsFailed);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------
    // Subscription product updates
    // --------------------------------------------------------------------------------

    private void updateSubscriptionProducts() {
        if (mBillingServiceConnector == null) {
            return;
        }

        // A null array skips the request entirely; an empty array still posts updating and
        // requests an empty list.
        if (mSubscriptionProductIdentifiers != null) {
            postEvent(Events::onSubscriptionProductsUpdating);
            ArrayList<String> subProductIdentifiers = new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
            mBillingServiceConnector.updateProductDetails("subs", subProductIdentifiers, new ProductDetailsUpdate.UpdateProductsResult() {
                @Override
                public void productsUpdated(List<InAppBillingProduct> products) {
                    postEvent(events -> events.onSubscriptionProducts(products));
                }

                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for subscription products.");
                    postEvent(Events::onSubscriptionProductsFailed);
                }
            });
        }
    }

    // --------------------------------------------------------------------------------
    // Cleanup
    // --------------------------------------------------------------------------------

    public void dispose() {
        // Call at most once: a second call would dereference the nulled connector.
        mBillingServiceConnector.dispose();
        mBillingServiceConnector = null;

        mActivity = null;
        mEvents = null;
    }

    // --------------------------------------------------------------------------------
    // Product purchase method
    // --------------------------------------------------------------------------------

    @SuppressLint("CheckResult")
    public void purchase(final InAppBillingProduct product) {
        // Does nothing, with no event at all, once disposed or when no listener was given.
        if (mBillingServiceConnector == null || mActivity == null || mEvents == null) {
            return;
        }

        // Posted before the flow is launched; onPurchaseStarted or onStartPurchaseFailed follows
        // when the returned result arrives.
        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startPurchase(mActivity, product)
            .subscribe((BiConsumer<Boolean, Throwable>) (result, throwable) -> {
                // Only a true result records the pending product, so the outcome of a flow that
                // failed to start is never matched by processPurchase.
                if (result) {
                    mActivePurchase = product;
                    mEvents.onPurchaseStarted();
                } else {
                    mEvents.onStartPurchaseFailed();
                }
            });
    }

    // --------------------------------------------------------------------------------
    // Product subscribe method
    // --------------------------------------------------------------------------------

    /**
     * Update the current subscription
     * @param product is the new subscription
     * @param fromSubscriptionSku is the old subscription
     */
    @SuppressLint("CheckResult")
    public void updateSubscription(final InAppBillingProduct product, final String fromSubscriptionSku) {
        if (mBillingServiceConnector == null || mActivity == null || mEvents == null) {
            return;
        }

        // Uses the same events and pending-purchase handling as purchase, so the new
        // subscription's result goes through processPurchase and is matched against this product.
        mEvents.onStartPurchase(product);

        mBillingServiceConnector.startSubscriptionUpdate(mActivity, product, fromSubscriptionSku)
            .subscribe((BiConsumer<Boolean, Throwable>) (result, throwable) -> {
                if (result) {
                    mActivePurchase = product;
                    mEvents.onPurchaseStarted();
                } else {
                    mEvents.onStartPurchaseFailed();
                }
            });
    }

    // --------------------------------------------------------------------------------
    // Product fetch method
    // --------------------------------------------------------------------------------

    public void fetchAllPurchases(final FetchAllPurchasesResult wrappedHandler) {
        // When disposed, the handler is never called, so callers get neither success nor failure.
        if (mBillingServiceConnector == null) {
            return;
        }
        mBillingServiceConnector.fetchAllPurchases(wrappedHandler);
    }

    // --------------------------------------------------------------------------------
    // Product restore method
    // --------------------------------------------------------------------------------

    public void restorePurchases() {
        // Restore reports through its own events, separately from purchase completion, though both
        // read the same fetched descriptions.
        postEvent(Events::onRestoreStarted);

        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchedSuccessfully(InAppPurchaseDescriptions descriptions) {
                postEvent(events -> events.onRestoreCompleted(descriptions));
            }

            @Override
            public void fetchFailed() {
                postEvent(Events::onRestoreFailed);
            }
        });
    }
}
