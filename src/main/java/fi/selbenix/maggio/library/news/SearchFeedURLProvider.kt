/*
 * Trims the search text, URL-encodes it and puts it in place of every "%s" in the template.
 */
package fi.selbenix.maggio.library.news

import java.net.URLEncoder

/** Makes the feed URL of a search from a template whose "%s" stands for the search text. */
class SearchFeedURLProvider(private val urlTemplate: String) {
    /** Null for blank text or a template without "%s". */
    fun getUrl(text: String): String? {
        val query = text.trim()
        if (query.isEmpty() || !urlTemplate.contains("%s")) {
            return null
        }
        // URLEncoder turns spaces into '+', so the text " a b " becomes "a+b".
        return urlTemplate.replace("%s", URLEncoder.encode(query, "UTF-8"))
    }
}
