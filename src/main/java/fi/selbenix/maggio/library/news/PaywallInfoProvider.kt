package fi.selbenix.maggio.library.news

/** The paywall as the article's paywall overlay asks it for access (NewsPaywall). */
interface PaywallInfoProvider {
    /** Spends a free article of the meter on the article, when the meter allows it. */
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
