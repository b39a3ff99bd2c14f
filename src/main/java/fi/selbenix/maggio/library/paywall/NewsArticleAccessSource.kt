/*
 * A closed set of singleton cases, so a when over it can be exhaustive without an else.
 */
package fi.selbenix.maggio.library.paywall

/**
 * What gave access to an article.
 */
sealed class NewsArticleAccessSource {
    object Free : NewsArticleAccessSource()
    object Meter : NewsArticleAccessSource()
    object Entitlements : NewsArticleAccessSource()
    object AccessToEverything : NewsArticleAccessSource()
}
