/*
 * Reports the outcome of fetching purchases; success carries the purchase descriptions, failure
 * carries nothing.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * Callback of a purchase fetch: exactly one of the two methods is called, on the UI executor.
 */
interface FetchAllPurchasesResult {
    fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions)
    fun fetchFailed()
}
