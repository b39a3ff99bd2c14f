@file:JvmName("URLKt")

package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

fun URL.androidUri(): Uri = Uri.parse(this.toString())

fun URL.queryParams(): List<QueryKeyValuePair> {
    val paramPairs = mutableListOf<QueryKeyValuePair>()
    val queryString = this.query
    if (!queryString.isNullOrBlank()) {
        val params = queryString.split("&")
        for (param in params) {
            // Keys and values stay percent-encoded. "a=1" gives (a, "1"), "flag" gives (flag,
            // null), "a=" gives (a, ""). A parameter with a second '=' is skipped.
            val split = param.split("=")
            if (split.size > 2) {
                //In practice this shouldn't happen, but it could, if e.g. value would contain '='
                Log.warn("Unsupported component size: ${split.size} (${param})")
            } else {
                val key: String = split[0]
                val value = if (split.size == 2) split[1] else null
                paramPairs.add(QueryKeyValuePair(key, value))
            }
        }
    }
    return paramPairs
}

/***
 * Returns this url as a string without its query string, e.g. https://example.com/something?test=2 becomes https://example.com/something
 */
fun URL.stringWithoutQuery(): String {
    val uri = this.toURI()
    // A port of -1 means no port was given, so none is written.
    return URI(uri.scheme, uri.userInfo, uri.host, uri.port, uri.path,
        null, // Ignore the query part of the input URL
        uri.fragment).toString()
}
