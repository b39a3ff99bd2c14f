/*
 * Reads a user's in-app and subscription purchases from the billing client and reports them to a
 * result callback on the UI executor. Each query parses every purchase's JSON. If any purchase is
 * unacknowledged, it acknowledges those and queries again exactly once. Both purchase types run
 * under a single zip, so either one failing gives a fetch failure instead of a partial result.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

private fun acknowledgePurchasesAndReFetch(
    client: BillingClient,
    type: String,
    gson: Gson,
    purchases: List<Purchase>
): Single<List<InAppBillingPurchase>> {
    // Only reached with a non-empty list. If any single acknowledgement fails, the whole step
    // errors.
    val acknowledgeFetch = acknowledgePurchases(client, purchases)

    return acknowledgeFetch.flatMap {
        // Re-queries with acknowledge set to false, so purchases that are still unacknowledged end
        // in an error instead of another acknowledge round.
        fetchPurchases(client, type, gson, false)
    }
}

fun fetchAllPurchases(
    billingClient: BillingClient,
    fetchAllPurchasesResult: FetchAllPurchasesResult
) {
    val gson = Gson()
    // Both Singles are lazy, so neither query starts until the zip below is subscribed. The two
    // queries share one Gson instance.
    val inAppPurchaseSkuDetailsSingle = fetchPurchases(
        billingClient, BillingClient.SkuType.INAPP, gson
    )
    val subscriptionPurchaseSkuDetailsSingle = fetchPurchases(
        billingClient, BillingClient.SkuType.SUBS, gson
    )

    // An error from either type fails the zip and leads to fetchFailed, even when the other type
    // succeeded.
    val descriptions: Single<InAppPurchaseDescriptions> = Single.zip(
        inAppPurchaseSkuDetailsSingle,
        subscriptionPurchaseSkuDetailsSingle
    ) { inAppPurchases, subscriptionPurchases ->
        InAppPurchaseDescriptions(
            inAppPurchases,
            subscriptionPurchases
        )
    }
        .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
    descriptions.subscribeBy({
        fetchAllPurchasesResult.fetchFailed()
    }) { inAppPurchaseDescriptions ->
        fetchAllPurchasesResult.fetchedSuccessfully(
            inAppPurchaseDescriptions
        )
    }
}

private fun fetchPurchases(
    client: BillingClient,
    type: String,
    gson: Gson,
    acknowledge: Boolean = true
): Single<List<InAppBillingPurchase>> {
    return Single.create { emitter ->
        fun onQueryPurchasesResponse(
            result: BillingResult,
            purchases: List<Purchase>
        ) {
            // On any code other than OK the purchase list is ignored. This is why the empty lists
            // passed by the client's early failures never reach parsing.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                emitter.onErrorIfNotDisposed(Exception("Could not get purchases for type: $type"))
                return
            }
            val inAppBillingPurchases = mutableListOf<InAppBillingPurchase>()
            val nonAcknowledgedBillingPurchases = mutableListOf<Purchase>()

            // Every purchase is parsed, including unacknowledged ones whose parsed form is never
            // kept.
            purchases.forEach { purchase ->
                val inAppBillingPurchase = gson.fromJson(
                    purchase.originalJson,
                    InAppBillingPurchase::class.java
                )
                val needAcknowledgement = !purchase.isAcknowledged
                if (needAcknowledgement) {
                    nonAcknowledgedBillingPurchases.add(purchase)
                } else {
                    // Acknowledged purchases whose parsed purchaseState is 2 are left out of the
                    // result.
                    if (inAppBillingPurchase.purchaseState != 2) {
                        inAppBillingPurchases.add(inAppBillingPurchase)
                    }
                }
            }

            // If any purchase needs acknowledging, the list built so far is discarded and the
            // result comes wholly from the re-query. For example, one acknowledged and one
            // unacknowledged purchase trigger one acknowledgement, then a second query whose
            // filtered list is emitted.
            if (nonAcknowledgedBillingPurchases.isEmpty()) {
                emitter.onSuccessIfNotDisposed(inAppBillingPurchases)
            } else {
                if (acknowledge) {
                    acknowledgePurchasesAndReFetch(
                        client, type, gson, nonAcknowledgedBillingPurchases
                    ).subscribeBy(
                        {
                            emitter.onErrorIfNotDisposed(it)
                        }
                    ) { refreshedInAppBillingPurchases ->
                        emitter.onSuccessIfNotDisposed(refreshedInAppBillingPurchases)
                    }
                } else {
                    // In the calls shown, acknowledge is false only on the re-query. So this fires
                    // when purchases stay unacknowledged after an acknowledgement reported
                    // success.
                    emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
                }
            }
        }

        val purchasesResponseListener = PurchasesResponseListener(::onQueryPurchasesResponse)

        // Query the purchases; a client that is not ready reports the error with an empty list
        client.queryPurchasesAsync(type, purchasesResponseListener)
    }
}
