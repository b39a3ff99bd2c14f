/*
 * Carries every field the list gives for an issue, with nullable types for the optional ones; uuid
 * turns the guid string into a UUID on demand.
 */
package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.IntSize
import java.util.UUID

/**
 * One entry of the issues array of a legacy issue list (issues.json), as Gson reads it. guid is
 * the issue's UUID.
 */
data class RemoteIssue(
    @SerializedName("guid") val guid: String,
    @SerializedName("name") val name: String,
    @SerializedName("published_at") val publishedAt: String,
    @SerializedName("product") val product: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("cover_image_url") val coverImageUrl: String?,
    @SerializedName("cover_image_size") val coverImageSize: IntSize,
    @SerializedName("product_name") val productName: String,
    @SerializedName("product_tag") val productTag: String,
    @SerializedName("organization_tag") val organizationTag: String?,
    @SerializedName("package_version") val packageVersion: Int,
    @SerializedName("metadata_version") val metadataVersion: Int,
    @SerializedName("variant") val variant: Variant,
    @SerializedName("iap_products") val iapProducts: IapProducts?,
    @SerializedName("is_available_free") val isAvailableFree: Boolean,
) {
    /**
     * Parsed on every access; UUID.fromString throws IllegalArgumentException for a guid that
     * isn't in UUID form.
     */
    val uuid: UUID
        get() = UUID.fromString(guid)

    /**
     * The variant object of an issue; its name may be missing.
     */
    data class Variant(@SerializedName("name") val name: String?)
}
