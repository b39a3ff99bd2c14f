/*
 * Returns an article opener on demand, or null when none is available.
 */
package fi.selbenix.maggio.library.news

/** Makes the article opener of the current activity (LibraryActivity sets it in Provider). */
interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}
