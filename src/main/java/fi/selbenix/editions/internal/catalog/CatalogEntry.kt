/*
 * A read-only view of one legacy catalog issue: publishing data, cover, product tags, purchase
 * identifiers and free availability, plus whether and when the issue was downloaded.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * One issue of the legacy issue catalog, with its on-disk state.
 */
interface CatalogEntry {
    val isOnDisk: Boolean
    val isReadyToBePreparedForPresentation: Boolean
    val downloadDate: Date?
    val publishDate: Date
    val publishDateString: String
    val uuid: UUID
    val name: String
    val product: String?
    val description: String?
    val coverImageUrl: String?
    val coverImageSize: IntSize
    val productName: String
    val productTag: String
    val guid: String
    /**
     * Nullable, unlike productTag, so code that needs an organization must handle its absence.
     */
    val organizationTag: String?
    val singleProductIdentifier: String?
    val bundleProductIdentifier: String?
    val subscriptionProductIdentifiers: Array<String>?
    val purchasesDescription: String?
    val isAvailableFree: Boolean
    val containsIapProducts: Boolean
}
