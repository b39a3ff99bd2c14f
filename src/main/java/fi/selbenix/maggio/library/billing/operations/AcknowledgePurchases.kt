package fi.selbenix.maggio.library.billing.operations

import android.text.TextUtils
import androidx.multidex.ZipUtil
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.zzat
import com.android.billingclient.api.zzk
import com.google.android.gms.ads.zza
import com.google.android.gms.internal.ads.zzccx
import com.google.android.gms.internal.play_billing.zzb
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single

/**
 * Succeeds only when the result code is 0; any other code becomes an error carrying that code.
 * Each early branch below calls the listener exactly once, so the Single always terminates.
 */
fun acknowledgePurchase(
    billingClient: BillingClient,
    purchase: Purchase
): Single<BillingResult> {
    return Single.create { emitter ->
        val acknowledgePurchaseResponseListener =
            AcknowledgePurchaseResponseListener { result: BillingResult ->
                if (result.zza_2 == 0) {
                    emitter.onSuccessIfNotDisposed(result)
                } else {
                    emitter.onErrorIfNotDisposed(
                        Exception("response code: " + result.zza_2)
                    )
                }
            }
        // Reads "token" first and falls back to "purchaseToken". An empty value is not thrown
        // here; it is reported through the listener in a branch below.
        val purchaseToken = purchase.zzc.optString("token", purchase.zzc.optString("purchaseToken"))
            ?: throw IllegalArgumentException("Purchase token must be set")
        val params = zzccx(0)
        params.zza = purchaseToken

        // Send the acknowledge request, or report the error result right away
        val billingClientImpl = billingClient as BillingClientImpl
        // Only BillingClientImpl is supported; any other client fails this cast. Each early branch
        // logs and then hands the listener a failure result right away, so the Single errors
        // immediately.
        if (!billingClientImpl.isReady()) {
            val notReadyResult = zzat.zzm
            billingClientImpl.zzf.zza(ZipUtil.zza(2, 3, notReadyResult))
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(notReadyResult)
        } else if (TextUtils.isEmpty(params.zza)) {
            zzb.zzj("BillingClient", "Please provide a valid purchase token.")
            val invalidTokenResult = zzat.zzi
            billingClientImpl.zzf.zza(ZipUtil.zza(26, 3, invalidTokenResult))
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(invalidTokenResult)
        } else if (!billingClientImpl.zzn) {
            val unsupportedResult = zzat.zzb
            billingClientImpl.zzf.zza(ZipUtil.zza(27, 3, unsupportedResult))
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(unsupportedResult)
        } else if (billingClientImpl.zzS(
                zzk(billingClientImpl, params, acknowledgePurchaseResponseListener, 1),
                30000L,
                zza(billingClientImpl, acknowledgePurchaseResponseListener, 13),
                billingClientImpl.zzO()
            ) == null
        ) {
            // A null from zzS means the request was not dispatched, so the listener receives zzQ's
            // result. Otherwise the listener handed to zzk and zza is left to complete the Single.
            val result = billingClientImpl.zzQ()
            billingClientImpl.zzf.zza(ZipUtil.zza(25, 3, result))
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(result)
        }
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
