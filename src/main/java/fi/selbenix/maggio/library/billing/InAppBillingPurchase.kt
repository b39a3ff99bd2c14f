/*
 * Holds one in-app purchase record; only package name, product id and purchase token lack
 * defaults.
 */
package fi.selbenix.maggio.library.billing

data class InAppBillingPurchase(
    val autoRenewing: Boolean = false,
    val orderId: String? = null,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long? = null,
    val purchaseState: Int? = 0,
    val developerPayload: String? = null,
    val purchaseToken: String,
)
