/*
 * Builds analytics events for news articles. An event gets gesture, navigation and paymeter
 * attributes. The article's feed data is then fetched through the first available news networking
 * instance and added under the "article" key, and the resulting Single goes to LibraryAnalytics. A
 * tab configuration's analytics JSON can also be parsed into a map.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single

fun analyticsDataFromArticle(article: NewsArticleFeedArticle) =
    article.rawValues

fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle) =
    mapOf(NewsArticleAnalyticsDataAggregator.ANALYTICS_KEY_ARTICLE to (analyticsDataFromArticle(article) ?: emptyMap<String, Any>()))

fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? {
    // Returns null for a missing configuration.
    if (configuration == null) return null
    val mapper = ObjectMapper()
    return try {
        mapper.readValue(configuration.analyticsData, HashMap<Any, Any>().javaClass)
    } catch (e: Exception) {
        // Any parse failure, such as malformed JSON, also yields null rather than an error.
        null
    }
}

fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean
): Single<Event> {
    val event = Event.create(eventName)
        .withAttribute("Gesture", gesture.value)
        .withAttribute("NavigationSource", navigationSource.toString().lowercase())
        .withAttribute("Section", section)
        .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
        .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
        .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
        .withAttribute("PaymeterConsumed", paymeterConsumed)
    // The event is only complete once the asynchronous article lookup below succeeds.
    return libraryEventWithArticleParameters(event, article.publisherId, article.contentHash)
}

fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    publisherId: String,
    contentHash: String?,
): Single<Event> = Provider.newsNetworking.observable
    .firstOrError()
    .flatMap { it.articleFeedArticle(publisherId, contentHash) }
    .map { it.article }
    .flatMap { libraryEventWithArticleParameters(sourceEvent, it) }

fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean
) {
    val event = articleEventWithName(
        eventName = "Article: closed",
        article = article,
        navigationSource = navigationSource,
        gesture = gesture,
        section = section,
        paymeterRemainingCount = paymeterRemainingCount,
        paymeterConsumedCount = paymeterConsumedCount,
        freeArticlesForPeriod = freeArticlesForPeriod,
        paymeterConsumed = paymeterConsumed,
    )
    // Receives the pending Single, not a finished event.
    LibraryAnalytics.write(event)
}

/**
 * Copies every entry of the article parameter map onto the event as an attribute and wraps the
 * already-built result in a Single.
 */
fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticleFeedArticle): Single<Event> {
    var event = sourceEvent
    analyticsParametersFromArticleFeedArticle(article).forEach { (key, value) ->
        event = event.withAttribute(key, value)
    }
    return Single.fromCallable { event }
}
