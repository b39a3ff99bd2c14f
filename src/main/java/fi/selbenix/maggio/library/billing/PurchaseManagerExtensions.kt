/*
 * Starts buying a product, first checking whether it should replace a subscription the user
 * already holds in the same subscription group. The user profile and the full purchase list are
 * fetched together, and fetchAllPurchasesSingle turns the callback-based fetchAllPurchases into a
 * Single. The zip produces a PurchaseCheckResult, which onSuccess hands to purchase or
 * updateSubscription. Any failure from either source or from the check is logged and reported
 * instead.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single

/**
 * Returns nothing, so the outcome shows only through purchase, updateSubscription or the error
 * report.
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
    // zip waits for both sources, and if either one errors, onError runs.
    Single.zip(
        Provider.userProfile.single,
        this.fetchAllPurchasesSingle(),
    ) { userProfile, allPurchases ->
        if (product.isSubscription && allPurchases.subscriptions.isNotEmpty()) {
            // Check subscription group items.
            userProfile.appConfig?.paywallConfiguration?.iapProducts?.subscriptionGroups
                ?.first { it.productIds.contains(product.identifier) }
                ?.let { groupProductIdentifiers ->
                    // User tries to buy product in group. Check if has already bought subscription from group.
                    val boughtSubscriptionFromGroup =
                        allPurchases.subscriptions.find { subscriptionProductIdentifier ->
                            groupProductIdentifiers.productIds.any { groupProdId ->
                                groupProdId == subscriptionProductIdentifier.productId
                            }
                        }
                    // Example: a group lists A and B. If the user holds A, buying A gives Purchase
                    // and buying B gives SubscriptionUpdate with A's token. If the user holds
                    // neither, the result is Purchase.
                    return@zip when {
                        boughtSubscriptionFromGroup?.productId == product.identifier -> PurchaseCheckResult.Purchase(
                            product,
                        )

                        boughtSubscriptionFromGroup != null -> PurchaseCheckResult.SubscriptionUpdate(
                            product,
                            boughtSubscriptionFromGroup.purchaseToken,
                        )

                        else -> PurchaseCheckResult.Purchase(product)
                    }
                }
        }
        // Reached for non-subscriptions, when no subscription is owned, or when any link in the
        // group config chain is null.
        PurchaseCheckResult.Purchase(product)
    }.subscribeBy(onError = {
        Log.error(it)
        RichieErrorReporting.sendErrorReport(
            "Starting purchase failed",
            "Extra info",
            mapOf(
                "Exception message" to it.message,
                "Exception class name" to it.javaClass.name,
                "Product id" to product.identifier,
            ),
        )
    }, onSuccess = {
        when (it) {
            is PurchaseCheckResult.Purchase -> this@purchaseWithSubscriptionUpgradeCheck.purchase(it.product)
            is PurchaseCheckResult.SubscriptionUpdate -> this@purchaseWithSubscriptionUpgradeCheck.updateSubscription(
                it.product,
                it.purchaseToken,
            )
        }
    })
}

/**
 * Single.create defers the fetch until subscription. fetchedSuccessfully emits the purchases, and
 * fetchFailed emits an error.
 */
private fun PurchaseManager.fetchAllPurchasesSingle(): Single<InAppPurchaseDescriptions> =
    Single.create { emitter ->
        this.fetchAllPurchases(object : FetchAllPurchasesResult {
            override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
                emitter.onSuccess(inAppPurchaseDescriptions)
            }

            override fun fetchFailed() {
                emitter.onError(Exception("Could not get purchases"))
            }
        })
    }
