/*
 * Presents a RemoteIssue as a CatalogEntry, adding the local download state that the remote data
 * lacks. Almost every property reads through to remoteIssue on each access, so values follow the
 * wrapped object rather than being copied. The exception is publishDate, which is parsed once when
 * the object is built. The purchase-related properties all come from the optional iapProducts
 * block, and containsIapProducts is derived from them.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

/**
 * The three constructor vars (isOnDisk, isReadyToBePreparedForPresentation, downloadDate) are the
 * only mutable state here; everything else reflects remoteIssue.
 */
internal class MaggioIssue(
    private val remoteIssue: RemoteIssue,
    override var isOnDisk: Boolean,
    override var isReadyToBePreparedForPresentation: Boolean,
    override var downloadDate: Date?
) : CatalogEntry {

    companion object {
        const val NAME = "name"
        const val PRODUCT = "product"
        const val DESCRIPTION = "description"
        const val COVER_IMAGE_URL = "cover_image_url"
        const val COVER_IMAGE_SIZE = "cover_image_size"
        const val PRODUCT_NAME = "product_name"
        const val PRODUCT_TAG = "product_tag"
        const val GUID = "guid"
        const val ORGANIZATION_TAG = "organization_tag"
        const val SINGLE_PRODUCT_ID = "single_product_id"
        const val BUNDLE_PRODUCT_ID = "bundle_product"
        const val SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids"
        const val PURCHASES_DESCRIPTION = "purchases_description"
        const val IS_AVAILABLE_FREE = "is_available_free"
    }

    val packageVersion: Int
        get() = remoteIssue.packageVersion
    val metadataVersion: Int
        get() = remoteIssue.metadataVersion
    /**
     * Parsed once at construction. If parsing returns null, it falls back to the time this object
     * was created, while publishDateString still returns the raw text.
     */
    override val publishDate: Date =
        DateFormatProvider.parseWithTimeZone(remoteIssue.publishedAt) ?: Date()
    override val publishDateString: String
        get() = remoteIssue.publishedAt
    override val uuid: UUID
        get() = remoteIssue.uuid
    override val name: String
        get() = remoteIssue.name
    override val product: String?
        get() = remoteIssue.product
    override val description: String?
        get() = remoteIssue.description
    override val coverImageUrl: String?
        get() = remoteIssue.coverImageUrl
    override val coverImageSize: IntSize
        get() = remoteIssue.coverImageSize
    override val productName: String
        get() = remoteIssue.productName
    override val productTag: String
        get() = remoteIssue.productTag
    override val guid: String
        get() = remoteIssue.guid
    override val organizationTag: String?
        get() = remoteIssue.organizationTag
    val variant: RemoteIssue.Variant
        get() = remoteIssue.variant
    override val singleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.singleProductIdentifier
    override val bundleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.bundleProduct
    /**
     * Builds a new array on every access. It is null when iapProducts or its subscription list is
     * null; an empty list gives an empty array, not null.
     */
    override val subscriptionProductIdentifiers: Array<String>?
        get() = remoteIssue.iapProducts?.subscriptionProducts?.map { it.identifier }?.toTypedArray()
    override val purchasesDescription: String?
        get() = remoteIssue.iapProducts?.purchasesDescription
    override val isAvailableFree: Boolean
        get() = remoteIssue.isAvailableFree

    /**
     * True when any of the three identifiers is non-null. This means an empty but present
     * subscription list counts as containing products. Each check also rebuilds the subscription
     * array.
     */
    override val containsIapProducts: Boolean
        get() = singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null
}
