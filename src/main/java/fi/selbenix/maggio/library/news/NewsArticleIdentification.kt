/*
 * Identifies a news article by its publisher id plus an optional content hash, and can be built
 * directly from a NewsArticle.
 */
package fi.selbenix.maggio.library.news

data class NewsArticleIdentification(
    val publisherId: String,
    val contentHash: String? = null
) {
    constructor(newsArticle: NewsArticle) : this(newsArticle.publisherId, newsArticle.contentHash)
}
