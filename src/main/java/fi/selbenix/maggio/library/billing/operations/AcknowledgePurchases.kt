package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single

/**
 * Succeeds only when the result code is 0; any other code becomes an error carrying that code.
 * The client calls the listener exactly once, so the Single always terminates.
 */
fun acknowledgePurchase(
    billingClient: BillingClient,
    purchase: Purchase
): Single<BillingResult> {
    return Single.create { emitter ->
        val acknowledgePurchaseResponseListener =
            AcknowledgePurchaseResponseListener { result: BillingResult ->
                if (result.responseCode == 0) {
                    emitter.onSuccessIfNotDisposed(result)
                } else {
                    emitter.onErrorIfNotDisposed(
                        Exception("response code: " + result.responseCode)
                    )
                }
            }
        // An empty token is not thrown here; the client reports it through the listener.
        val purchaseToken = purchase.purchaseToken
            ?: throw IllegalArgumentException("Purchase token must be set")
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()

        // Send the acknowledge request; a client that is not ready, or an empty token, hands the
        // listener a failure result right away, so the Single errors immediately.
        billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener)
    }
}

/**
 * Subscribing starts every acknowledgement in parallel. The first failure fails the whole Single,
 * and the individual results are discarded. fetchPurchases only calls this with a non-empty list.
 */
fun acknowledgePurchases(
    billingClient: BillingClient,
    purchases: List<Purchase>
): Single<Unit> {
    val acknowledgePurchaseSingles = purchases.map { purchase ->
        acknowledgePurchase(billingClient, purchase)
    }

    return Single.zip(acknowledgePurchaseSingles) {
        Unit
    }
}
