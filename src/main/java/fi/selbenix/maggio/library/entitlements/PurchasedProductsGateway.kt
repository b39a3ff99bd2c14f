/*
 * Implementers choose the storage; reads and writes go through the one nullable property.
 */
package fi.selbenix.maggio.library.entitlements

/**
 * Where the store purchases are kept until the entitlements server has seen them.
 */
interface PurchasedProductsGateway {
    var purchasedProducts: InAppPurchaseDescriptions?
}
