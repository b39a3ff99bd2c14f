/*
 * Wraps a Gson-deserialized feed whose fields may all be null, and derives lazy views over its
 * mixed item list. Each view is computed once on first access. The article and visible-item views
 * also write the feed URL into every article they return, including nested children, so articles
 * can report which feed they came from.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

data class NewsFeed(
    val url: String? = null,
    val contentHash: String? = null,
    @SerializedName("articles")
    val items: List<NewsItem>? = null,
    @SerializedName("section")
    val section: NewsFeedSection? = null,
    val contentFilePath: String? = null,
    @SerializedName("asset")
    val asset: String? = null
) {
    /**
     * Only NewsArticle items are kept, so banner ads and any other item types are dropped here.
     */
    val articles: List<NewsArticle>? by lazy {
        items?.filterIsInstance<NewsArticle>()?.apply {
            for (article in this) {
                injectUrlInArticle(article, url)
            }
        }
    }

    val bannerAds: List<NewsBannerAd>? by lazy {
        items?.filterIsInstance<NewsBannerAd>()
    }

    /**
     * Banner ads are always kept, articles only when their list layout style isn't NONE, and any
     * other item type is dropped.
     */
    val visibleItems: List<NewsItem>? by lazy {
        items?.filter { item ->
            item is NewsBannerAd || (item is NewsArticle && item.listLayoutStyleType != NewsListCellLayoutStyle.NONE)
        }?.apply {
            for (item in this) {
                if (item is NewsArticle) {
                    injectUrlInArticle(item, url)
                }
            }
        }
    }

    /**
     * Recurses through children, changing the shared article objects themselves rather than
     * copies.
     */
    private fun injectUrlInArticle(article: NewsArticle, feedUrl: String?) {
        article.sourceFeedUrl = feedUrl
        for (child in article.children ?: listOf()) {
            injectUrlInArticle(child, feedUrl)
        }
    }
}
