/*
 * Wraps a Play Billing BillingClient and makes every billing operation wait until client setup has
 * finished. The init block builds the client with the purchases listener and pending one-time
 * purchases enabled, then starts the connection. The state listener completes a SingleSubject when
 * setup finishes. Each operation first checks that the client is still present, then defers its
 * action from the operations package until that subject succeeds. After dispose ends the
 * connection, operations only log a warning, or they return false.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate.updateProductDetails as updateProductDetailsAction
import fi.selbenix.maggio.library.billing.operations.StartPurchase.startPurchase as purchaseAction
import fi.selbenix.maggio.library.billing.operations.StartPurchase.startSubscriptionUpdate as subscriptionUpdateAction
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases as fetchAllPurchasesAction
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.util.ArrayList

internal class BillingServiceConnector(context: Context, purchasesUpdatedListener: PurchasesUpdatedListener) {

    /**
     * Set to null by dispose; every operation checks this first and declines to run without it.
     */
    private var billingClient: BillingClient? = null
    /**
     * A SingleSubject replays its single success to later subscribers, so operations requested
     * after setup run at once, while earlier ones wait for setup.
     */
    private var serviceConnectionInitialized: SingleSubject<Unit>? = null;

    fun dispose() {
        billingClient?.let {
            billingClient?.endConnection()
        }
        billingClient = null
    }

    fun fetchAllPurchases(fetchAllPurchasesResult: FetchAllPurchasesResult) {
        // The client is copied into a local at call time, so the deferred action still uses this
        // instance even if dispose runs before setup finishes.
        val billingClient = billingClient ?: run { Log.warn("Billing service not active."); return@fetchAllPurchases }
        // Nothing is returned; the result reaches the caller only through fetchAllPurchasesResult.
        serviceConnectionInitialized?.subscribeBy() {
            fetchAllPurchasesAction(billingClient, fetchAllPurchasesResult)
        }
    }

    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> {
        val billingClient = billingClient ?: run { Log.warn("Billing service not active."); return Single.just(false) }
        // map is lazy, so the purchase starts only when the caller subscribes, and each further
        // subscription runs the purchase action again; without a subject the result is just false.
        return serviceConnectionInitialized?.map {
            purchaseAction(billingClient, activity, product)
        } ?: Single.just(false)
    }

    fun startSubscriptionUpdate(activity: Activity, newProduct: InAppBillingProduct, oldPurchaseToken: String): Single<Boolean> {
        val billingClient = billingClient ?: run { Log.warn("Billing service not active."); return Single.just(false) }
        return serviceConnectionInitialized?.map {
            // Same waiting and lazy behaviour as startPurchase, with the old purchase token passed
            // through unchanged.
            subscriptionUpdateAction(billingClient, activity, newProduct, oldPurchaseToken)
        } ?: Single.just(false)
    }

    fun updateProductDetails(type: String, productIdentifiers: ArrayList<String>, updateProductsResult: ProductDetailsUpdate.UpdateProductsResult) {
        val billingClient = billingClient ?: run { Log.warn("Billing service not active."); return@updateProductDetails }
        serviceConnectionInitialized?.subscribeBy() {
            updateProductDetailsAction(billingClient, type, productIdentifiers, updateProductsResult)
        }
    }

    companion object {
        /**
         * These values match the product type strings used by BillingClient, "inapp" for one-time
         * products and "subs" for subscriptions.
         */
        const val TYPE_INAPP = "inapp"
        const val TYPE_SUBS = "subs"
    }

    init {
        val subject = SingleSubject.create<Unit>()
        // Setup counts as done whatever its result; callers only wait for it to finish.
        val stateListener: BillingClientStateListener = object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.debug("")
                // Later calls are ignored because a SingleSubject keeps only its first terminal
                // event.
                subject.onSuccess(Unit)
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect is only logged and the subject stays succeeded, so later operations
                // still go ahead with this client.
                Log.debug("")
            }
        }
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        billingClient!!.startConnection(stateListener)
        // The listener captured the subject directly, so a setup callback that arrives before this
        // assignment still completes it.
        serviceConnectionInitialized = subject
    }
}
