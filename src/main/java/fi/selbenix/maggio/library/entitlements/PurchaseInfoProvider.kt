/*
 * Exposes only a read-only collection; implementers decide where the products and their state come
 * from.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct

/**
 * The configured products with their purchase state, as shown to the paywall pages.
 */
interface PurchaseInfoProvider {
    val allProducts: Collection<SimpleIapProduct>
}
