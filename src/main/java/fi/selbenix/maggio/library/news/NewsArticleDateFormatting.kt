/*
 * Interface for getting an article's display date text, which may be null.
 */
package fi.selbenix.maggio.library.news

/** The date text shown for an article. */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
