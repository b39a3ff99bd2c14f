/*
 * Models a feed article that Gson reads, with a default for every field. list_layout_style may
 * also arrive under the key layout, and offline use defaults to enabled. @Transient marks the data
 * that the app sets after parsing (feed position, source feed and the raw JSON), so Gson neither
 * reads nor writes those fields. Children and the HTML document can change after parsing. The
 * layout style string is matched to the enum again on every read, so changing the string changes
 * the type.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * An article of a news feed, read by the feed's Gson (NewsFeedParser). Every field has a default,
 * so Gson builds it through the no-argument constructor and a key the feed leaves out keeps its
 * default. The feed's keys are snake_case; rawValues holds the article's whole JSON.
 */
class NewsArticle(
    @SerializedName("id") val id: String = "",
    @SerializedName("publisher_id") var publisherId: String = "",
    @SerializedName("content_hash") val contentHash: String? = null,
    @JvmField @SerializedName("date") val date: Date? = null,
    @SerializedName("updated_date") val updatedDate: Date? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName(value = "list_layout_style", alternate = ["layout"]) val layoutStyle: String? = null,
    @SerializedName("children") var children: List<NewsArticle>? = null,
    @SerializedName("parent") val parent: String? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("assets") val assets: List<NewsAsset>? = null,
    @SerializedName("content_html_document") private var contentHTMLDocument: ByteArray? = null,
    @SerializedName("content_external_url") var contentExternalUrl: URL? = null,
    @SerializedName("external_browser_url") val externalBrowserUrl: URL? = null,
    @SerializedName("offline_enabled") val offlineEnabled: Boolean = true,
    @SerializedName("swipe_disabled") val swipeDisabled: Boolean = false,
    @SerializedName("section_title") val sectionTitle: String? = null,
    @SerializedName("impression") val impression: URL? = null,
    @SerializedName("collection_title") val collectionTitle: String? = null,
    @SerializedName("collection_subtitle") val collectionSubtitle: String? = null,
    @SerializedName("collection_icon_asset") val collectionIconAsset: String? = null,
    @SerializedName("list_group_title") val listGroupTitle: String? = null,
    @SerializedName("metered_paywall_access") val meteredPaywallAccess: MeteredPaywallAccess? = null,
) : NewsItem {
    // Gson maps the JSON strings free, metered and no_access to these values. A string that
    // matches none of them yields null.
    enum class MeteredPaywallAccess {
        @SerializedName("free") FREE,
        @SerializedName("metered") METERED,
        @SerializedName("no_access") NO_ACCESS,
    }

    /** The position in the feed as parsed, set by NewsFeedParser. */
    @Transient var originalIndex: Int = 0

    /** The feed this article was read from, set when the feed is built. */
    @Transient var sourceFeedUrl: String? = null

    // Gson leaves this null because of @Transient, so it is filled in after parsing.
    @Transient var rawValues: Map<String, Any?>? = null

    /** The layout style as a known constant: a name the app doesn't know is UNRECOGNIZED. */
    val listLayoutStyleType: NewsListCellLayoutStyle
        get() = NewsListCellLayoutStyle.values().firstOrNull { it.name.equals(layoutStyle, ignoreCase = true) }
            ?: NewsListCellLayoutStyle.UNRECOGNIZED

    // Identifies this item as an article for code that handles several kinds of NewsItem.
    override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.ARTICLE

    /** Throws when the id is not a UUID. */
    fun uuid(): UUID = UUID.fromString(id)

    // Once the HTML is cleared, isContentless becomes true unless a content URL is set.
    fun clearContentHTMLDocument() {
        contentHTMLDocument = null
    }

    /** Neither HTML nor a content URL: the article must be fetched by its publisher id. */
    fun isContentless(): Boolean = contentHTMLDocument == null && contentExternalUrl == null

    fun appendChild(child: NewsArticle) {
        // Builds a new list instead of changing the old one, so a list handed out earlier stays as
        // it was. When children is null, the result is a one-item list.
        children = (children ?: emptyList()) + child
    }
}
