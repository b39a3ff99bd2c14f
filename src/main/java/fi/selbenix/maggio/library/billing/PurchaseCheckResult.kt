/*
 * Chooses between a fresh purchase and a subscription update that carries the existing purchase
 * token.
 */
package fi.selbenix.maggio.library.billing

internal sealed class PurchaseCheckResult {
    class Purchase(val product: InAppBillingProduct) : PurchaseCheckResult()
    class SubscriptionUpdate(val product: InAppBillingProduct, val purchaseToken: String) : PurchaseCheckResult()
}
