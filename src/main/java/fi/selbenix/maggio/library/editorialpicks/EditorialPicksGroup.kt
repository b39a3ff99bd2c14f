/*
 * Gson targets for the picks feed JSON, mapped by the SerializedName keys; each pick points at an
 * issue by maggio_guid and gives the page_number to open, with an image and an optional headline.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

/** The editorial picks feed: a titled group of picks, each opening an issue at a page. */
data class EditorialPicksGroup(
    @SerializedName("title") val title: String?,
    @SerializedName("items") val items: List<EditorialPick>,
)

data class EditorialPick(
    @SerializedName("headline") val headline: String?,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("maggio_guid") val maggioGuid: String,
    @SerializedName("page_number") val pageNumber: Int,
)
