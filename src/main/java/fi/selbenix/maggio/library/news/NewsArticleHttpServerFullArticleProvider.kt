/*
 * Maps a served page's publisher id and optional hash to its feed article, or null.
 */
package fi.selbenix.maggio.library.news

/** Gives the whole article behind an article page that the local HTTP server serves. */
interface NewsArticleHttpServerFullArticleProvider {
    fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle?
}
