package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import java.net.URL

/**
 * Where remote articles come from (the news config's "articles_base_url") and how their browser
 * looks.
 */
data class RemoteArticlesConfig(
    val base: URL,
    val articlesDisplayConfig: NewsArticlesDisplayConfiguration,
) {
    /** The base that article downloads resolve against. */
    val remoteArticlesDownloadBaseUrl: URL
        get() = base
}
