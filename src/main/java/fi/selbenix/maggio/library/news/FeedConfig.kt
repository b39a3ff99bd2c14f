/*
 * Bundles a news feed's ad slot id, analytics data, display colours and optional merge settings
 * into one immutable value.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

data class FeedConfig(
    val adSlotIdentifier: String?,
    val analyticsData: Map<String, Any?>,
    val colorsConfig: NewsArticlesDisplayConfiguration,
    val mergeConfig: NewsFeedMergeConfiguration?,
)
