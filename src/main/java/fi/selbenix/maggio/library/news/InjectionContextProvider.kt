/*
 * Builds the script line that assigns richie.injectedClientContext from an analytics map. Every
 * overload ends in the map-based one. The map comes from the configured aggregator for a fetched
 * article, a given article, or no article, and is empty when no aggregator is configured.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * The injection contexts of the purchase-flow pages, by their uuid. A page's URL names its uuid
 * ("injectionContext-<uuid>/"), and the local HTTP server merges that context into mraid.js.
 */
object InjectionContextProvider {
    /**
     * A ConcurrentHashMap, so puts and lookups from different threads need no extra locking.
     */
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}

/**
 * Single.just computes the context at call time, not on subscription.
 */
fun generateMraidInjectionContext(bundleIdentifier: String?): Single<String> {
    return Single.just(
            generateMraidInjectionContext(
                NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson() ?: mapOf(),
                bundleIdentifier))
}

fun generateMraidInjectionContext(
    publisherId: String?,
    contentHash: String?,
    injectionContextGuid: String?,
): Single<String> {
    // Without a publisher id no article is fetched, and the guid is passed straight on as the
    // bundle identifier.
    if (publisherId == null) {
        return Single.just(generateMraidInjectionContext(
            NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson() ?: mapOf(),
            injectionContextGuid,
        ))
    }
    // Takes the first networking instance and fetches the article by publisher id and content
    // hash. Fetch errors reach the subscriber.
    return Provider.newsNetworking.observable
        .firstOrError()
        .flatMap { networking ->
            networking.articleFeedArticle(publisherId, contentHash)
        }
        .map { newsFeedResponse ->
            generateMraidInjectionContext(
                NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(newsFeedResponse.article)
                    ?: mapOf(),
                injectionContextGuid,
            )
        }
}

fun generateMraidInjectionContext(articleFeedArticle: NewsArticleFeedArticle, bundleIdentifier: String?): String {
    return generateMraidInjectionContext(
        NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(articleFeedArticle) ?: mapOf(),
        bundleIdentifier,
    )
}

/**
 * Example: {"article": A, "x": 1} becomes {"article": {"article": A}, "x": 1} plus
 * richie_local_news_ids. A missing key gives {"article": {"article": null}}.
 */
fun generateMraidInjectionContext(articleAnalyticsMap: Map<String, Any?>, bundleIdentifier: String?): String {
    // Copy the context, then nest the article data under article.article.
    val rootLevelContext = articleAnalyticsMap.toMutableMap()
    val articleChild = articleAnalyticsMap["article"]
    rootLevelContext["article"] = mutableMapOf("article" to articleChild)

    // With no manager, the list of ids is an empty array.
    val localNewsFeedIdListManager = Provider.localNewsFeedIdListManager.get()
    val localNews = localNewsFeedIdListManager?.ids ?: arrayOf<String>()
    rootLevelContext["richie_local_news_ids"] = localNews

    // The stored context is merged last, so its keys overwrite any keys of the same name.
    bundleIdentifier?.let { identifier ->
        InjectionContextProvider.contexts[identifier]?.context?.let {
            rootLevelContext.putAll(it)
        }
    }

    return "richie.injectedClientContext = ${AnalyticsJsonWrapper(rootLevelContext)}"
}
