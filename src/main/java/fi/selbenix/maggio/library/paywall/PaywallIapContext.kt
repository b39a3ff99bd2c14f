/*
 * Acts as the purchase manager's event sink for the paywall. Product lists land in two fields, and
 * the product being bought is held until its purchase ends. Each outcome goes to one of the
 * callbacks. Completed purchases and completed restores share one path, which stores the
 * descriptions, tells the pages and refreshes entitlements.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway

/**
 * Keeps the store's products for the paywall pages and turns the purchase manager's events into
 * page updates, purchase errors and entitlements refreshes. A completed purchase or restore is
 * stored as the purchased products and sent to the entitlements server, whose token then decides
 * access.
 *
 * shouldAutoPresent tells whether a restore that found a subscription may present the restored
 * state (not while the automatic restore at start runs). onRestoreCompleted gets the restored
 * purchases (null after a failure) and whether the restore failed.
 */
class PaywallIapContext(
    private val shouldAutoPresent: () -> Boolean,
    private val onRestoreCompleted: (InAppPurchaseDescriptions?, Boolean) -> Unit,
) : PurchaseManager.Events {

    interface PurchaseErrorListener {
        fun onPurchaseError(productIdentifier: String)
    }

    /**
     * Gets the id of the product whose purchase failed to start, failed or was cancelled, at most
     * once per purchase.
     */
    var purchaseErrorListener: PurchaseErrorListener? = null

    /**
     * Called whenever the product lists or the purchased products change.
     */
    var onUpdateIapProductsCallback: (() -> Unit)? = null

    /**
     * Called when a restore found an active subscription and shouldAutoPresent allows it.
     */
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    private var singleProducts: List<InAppBillingProduct> = listOf()
    private var subscriptionProducts: List<InAppBillingProduct> = listOf()
    /**
     * Set by onStartPurchase; cleared when the purchase completes or is reported as failed, and
     * failures with nothing set are not reported.
     */
    private var productInPurchase: InAppBillingProduct? = null

    /**
     * Subscriptions are searched before single products, so an id in both lists resolves to the
     * subscription.
     */
    fun productForIdentifier(productIdentifier: String): InAppBillingProduct? =
        (subscriptionProducts + singleProducts).firstOrNull { it.identifier == productIdentifier }

    /**
     * Stores the descriptions before calling back, so the callback sees the new purchases; the
     * entitlements refresh runs only when a provider is present, and its errors are only logged.
     */
    private fun storePurchasesAndRefreshEntitlements(descriptions: InAppPurchaseDescriptions) {
        UserProfilePurchasedProductsGateway.INSTANCE.purchasedProducts = descriptions
        onUpdateIapProductsCallback?.invoke()
        Provider.entitlementsProvider.get()?.refreshEntitlementsIgnoringExpiryWithCallback()
            ?.subscribe({ }, { Log.warn(it) })
    }

    private fun reportPurchaseError() {
        // Clearing before the listener call means a second failure event for the same purchase
        // reports nothing, e.g. a cancel followed by a failure gives one error.
        val product = productInPurchase ?: return
        productInPurchase = null
        purchaseErrorListener?.onPurchaseError(product.identifier)
    }

    override fun onSingleProductsUpdating() {
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onSingleProductsFailed() {
        Log.warn("Single products are not available")
    }

    override fun onSubscriptionProductsUpdating() {
    }

    override fun onSubscriptionProducts(products: List<InAppBillingProduct>) {
        subscriptionProducts = products
        onUpdateIapProductsCallback?.invoke()
    }

    override fun onSubscriptionProductsFailed() {
        Log.warn("Subscription products are not available")
    }

    override fun onStartPurchase(purchase: InAppBillingProduct) {
        productInPurchase = purchase
    }

    override fun onPurchaseStarted() {
    }

    override fun onStartPurchaseFailed() {
        reportPurchaseError()
    }

    /**
     * No error is reported for a completed purchase even if a failure event arrives later, since
     * the held product is cleared here.
     */
    override fun onPurchaseCompleted(descriptions: InAppPurchaseDescriptions) {
        productInPurchase = null
        storePurchasesAndRefreshEntitlements(descriptions)
    }

    /**
     * A cancelled purchase is shown like a failed one, so the page leaves its purchasing state.
     */
    override fun onPurchaseCanceled() {
        reportPurchaseError()
    }

    override fun onPurchaseFailed() {
        reportPurchaseError()
    }

    override fun onRestoreStarted() {
    }

    override fun onRestoreCompleted(descriptions: InAppPurchaseDescriptions) {
        // Read before the listener runs: it ends the automatic restore.
        val autoPresent = shouldAutoPresent()
        storePurchasesAndRefreshEntitlements(descriptions)
        onRestoreCompleted(descriptions, false)
        // The restored-subscription callback needs both a non-empty subscription list and the
        // permission read before the restore listener ran.
        if (descriptions.subscriptions.isNotEmpty() && autoPresent) {
            restoredActiveSubscriptionCallback?.invoke()
        }
    }

    /**
     * A failed restore leaves the stored purchases and entitlements untouched.
     */
    override fun onRestoreFailed() {
        onRestoreCompleted(null, true)
    }
}
