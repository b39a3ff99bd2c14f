/*
 * Bundles the news settings, including scroll behaviour, scripts, remote articles, offline mode,
 * feed config and section base URL.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

data class NewsConfig(
    val articleViewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val asjs: String?,
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val defaultOfflineDownloadMode: NewsOfflineDownloadMode,
    val universalLinkParserJs: String?,
    val feedFilterFunctionJs: String?,
    val feedConfig: FeedConfig,
    val sectionBaseUrl: String?
) {
    /**
     * Creates a per-URL feed client configuration, filled in from feedConfig's ad slot identifier,
     * merge config and colors config.
     */
    fun newsFeedClientConfiguration(url: String): NewsFeedClientConfiguration {
        return NewsFeedClientConfiguration(
            url,
            feedConfig.adSlotIdentifier,
            feedConfig.mergeConfig,
            articlesDisplayConfiguration = feedConfig.colorsConfig
        )
    }
}
