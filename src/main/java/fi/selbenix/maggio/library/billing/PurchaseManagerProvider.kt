/*
 * Stores the product identifiers given to configure and builds a PurchaseManager from them on
 * request. Each configure call replaces all three values, so omitted arguments reset to null.
 * configure must run before productDetailManager, which returns null while no identifier is set.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

object PurchaseManagerProvider {
    private var singleProductIdentifier: String? = null
    private var bundleProductIdentifier: String? = null
    private var subscriptionProductIdentifiers: Array<String>? = null

    fun configure(
        singleProductIdentifier: String? = null,
        bundleProductIdentifier: String? = null,
        subscriptionProductIdentifiers: Array<String>? = null,
    ) {
        this.singleProductIdentifier = singleProductIdentifier
        this.bundleProductIdentifier = bundleProductIdentifier
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers
    }

    fun productDetailManager(activity: Activity, events: PurchaseManager.Events): PurchaseManager? {
        // An empty subscription array counts as none.
        if (singleProductIdentifier == null &&
            bundleProductIdentifier == null &&
            (
                subscriptionProductIdentifiers == null ||
                    subscriptionProductIdentifiers.isNullOrEmpty()
                )
        ) {
            return null
        }

        return PurchaseManager(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIdentifiers, events)
    }
}
