/*
 * Declares the single fetch call that scripts use, with its answer always returned as text.
 */
package fi.selbenix.maggio.library.news

/**
 * What the article sequence script reaches as fetchObject: customFetch(url) downloads the URL and
 * gives the script a JSON string with the response status and body, or an error description.
 */
interface CustomFetchInterface {
    fun customFetch(urlString: String): String
}
