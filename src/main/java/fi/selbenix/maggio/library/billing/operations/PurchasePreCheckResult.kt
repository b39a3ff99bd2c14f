/*
 * Maps a Play Billing response code onto a named enum entry so callers can branch on it. A null
 * result and any code without a matching entry both become FAILED.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

enum class PurchasePreCheckResult(val value: Int) {
    OK(BillingResponseCode.OK),
    CANCELED(BillingResponseCode.USER_CANCELED),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingResponseCode.ERROR),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED),
    /**
     * FAILED is the fallback returned below for a null result or an unmapped code.
     */
    FAILED(-100);

    companion object {
        /**
         * Built once from every entry's value. If two entries shared a code, associateBy would
         * keep the later one.
         */
        private val map = PurchasePreCheckResult.entries.associateBy(PurchasePreCheckResult::value)
        private fun fromInt(value: Int) = map[value] ?: FAILED

        fun preCheckPurchaseResult(result: BillingResult?): PurchasePreCheckResult {
            if (result == null) {
                return FAILED
            }
            return fromInt(result.responseCode)
        }
    }
}
