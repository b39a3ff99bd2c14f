/*
 * Handles presenter events for the purchase flow by delegating to the purchase manager, the IAP
 * context and an optional close callback. The constructor registers the presenter as the IAP
 * context's purchase-error listener. Purchases need both a context that knows the product
 * identifier and a purchase manager; if either is absent, the request is ignored without error.
 * Both close events share one path that runs the callback and then disposes the presenter.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerExtensionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class PurchaseFlowInteractor implements PurchaseFlowViewPresenter.Listener {
    private final Function0 closeListener;
    private final PaywallIapContext paywallIapContext;
    private final PurchaseFlowViewPresenter purchaseFlowViewPresenter;

    private final PurchaseManager purchaseManager;

    /**
     * Only the presenter is required; the purchase manager, IAP context and close callback may
     * each be null.
     */
    public PurchaseFlowInteractor(PurchaseFlowViewPresenter purchaseFlowViewPresenter, PurchaseManager purchaseManager, PaywallIapContext paywallIapContext, Function0 closeListener) {
        Intrinsics.checkNotNullParameter(purchaseFlowViewPresenter, "purchaseFlowViewPresenter");
        this.purchaseFlowViewPresenter = purchaseFlowViewPresenter;
        this.purchaseManager = purchaseManager;
        this.paywallIapContext = paywallIapContext;
        this.closeListener = closeListener;
        if (paywallIapContext != null) {
            paywallIapContext.setPurchaseErrorListener(purchaseFlowViewPresenter);
        }
    }

    /**
     * The callback runs before dispose, so it still sees the presenter before it is torn down.
     */
    private final void closeView() {
        Function0 closeListener = this.closeListener;
        if (closeListener != null) {
            closeListener.invoke();
        }
        this.purchaseFlowViewPresenter.dispose(true);
    }

    @Override // fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter.Listener
    public void onCloseButtonClicked() {
        closeView();
    }

    @Override // fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter.Listener
    public void onCloseViewRequest() {
        closeView();
    }

    @Override // fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter.Listener
    public void onResetMeterClicked() {
    }

    @Override // fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter.Listener
    public void onRestorePurchases() {
        PurchaseManager purchaseManager = this.purchaseManager;
        if (purchaseManager != null) {
            purchaseManager.restorePurchases();
        }
    }

    @Override // fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter.Listener
    public void onStartPurchase(String productIdentifier) {
        InAppBillingProduct product;
        Intrinsics.checkNotNullParameter(productIdentifier, "productIdentifier");
        PaywallIapContext paywallIapContext = this.paywallIapContext;
        // An identifier the context does not resolve ends here silently, with no error sent to the
        // presenter.
        if (paywallIapContext == null || (product = paywallIapContext.productForIdentifier(productIdentifier)) == null) {
            return;
        }
        PurchaseManager purchaseManager = this.purchaseManager;
        if (purchaseManager != null) {
            // Goes through the extension that checks for a subscription upgrade instead of
            // starting the purchase directly.
            PurchaseManagerExtensionsKt.purchaseWithSubscriptionUpgradeCheck(purchaseManager, product);
        }
    }
}
