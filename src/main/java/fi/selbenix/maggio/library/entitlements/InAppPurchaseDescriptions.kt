/*
 * Pairs the two purchase lists and serializes them with a fresh Gson; a serialization error is
 * logged as a warning and yields null instead of throwing.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * The products bought in the store, one-time products and subscriptions apart. Its JSON is the
 * body of the entitlements request, where the server checks the purchase tokens.
 */
data class InAppPurchaseDescriptions(
    val inAppPurchases: List<InAppBillingPurchase>,
    val subscriptions: List<InAppBillingPurchase>,
) {
    /**
     * True only when both lists are empty; a single purchase of either kind makes it false.
     */
    fun isEmpty(): Boolean = inAppPurchases.isEmpty() && subscriptions.isEmpty()

    /**
     * {"inAppPurchases": [...], "subscriptions": [...]}, each purchase with the fields of
     * InAppBillingPurchase; null when it cannot be serialized.
     */
    fun jsonRepresentation(): String? =
        runCatching { Gson().toJson(this) }.onFailure { Log.warn(it) }.getOrNull()
}
