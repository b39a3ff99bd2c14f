/*
 * Gson-mapped record of one article's publisher, content hash, top section and ad slot, each
 * possibly null.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

data class NewsArticleSequenceMember(
    @SerializedName("publisher_id") val publisherId: String?,
    @SerializedName("content_hash") val contentHash: String?,
    @SerializedName("top_section_name") val topSectionName: String?,
    @SerializedName("ad_slot_name") val adSlotName: String?
)
