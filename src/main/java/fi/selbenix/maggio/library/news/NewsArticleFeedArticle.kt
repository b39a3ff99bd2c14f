/*
 * Holds one downloaded article and can turn it into the feed entry type for code that expects one.
 * The conversion copies the identity, content hash, date, title, photos, assets and raw JSON. The
 * share link, HTML, entitlements and paywall flags are not copied, and with no HTML or content URL
 * the resulting entry reports itself as contentless. A top-level function with the same name lets
 * callers write NewsArticleFeedArticle(data) to take the article out of download data.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.Date
import java.util.UUID

/**
 * A whole article as the articles server sends it (NewsNetworking, read by
 * NewsFeedParser.singleArticleGson): the fields of its feed entry plus its HTML, the files the
 * HTML uses, its share link and its paywall terms. rawValues holds the article's whole JSON.
 */
class NewsArticleFeedArticle(
    @SerializedName("id") val id: String = "",
    @SerializedName("publisher_id") val publisherId: String = "",
    @SerializedName("content_hash") val contentHash: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("date") val date: Date? = null,
    @SerializedName("share_link_url") val shareLinkUrl: String? = null,
    @SerializedName("content_html_document") val contentHTMLDocument: String? = null,
    @SerializedName("assets") val assets: List<NewsAsset>? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    /** The entitlements of which any one opens the article; none means the article is free. */
    @SerializedName("access_entitlements") val accessEntitlements: List<String>? = null,
    @SerializedName("metered") val metered: Boolean? = null,
    @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean = false,
) {
    @Transient var rawValues: Map<String, Any?>? = null

    /** Throws when the id is not a UUID. */
    fun uuid(): UUID = UUID.fromString(id)

    /** The article as a feed entry, for what takes one (the paywall meter). */
    fun makeArticle(): NewsArticle = NewsArticle(
        id = id,
        publisherId = publisherId,
        contentHash = contentHash,
        date = date,
        title = title,
        photoGalleries = photoGalleries,
        assets = assets,
    ).also { it.rawValues = rawValues }
}

/** The article of a download from the articles server. */
fun NewsArticleFeedArticle(data: NewsNetworkingArticleData): NewsArticleFeedArticle = data.article
