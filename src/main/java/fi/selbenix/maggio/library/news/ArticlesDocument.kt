/*
 * Gson target for JSON with an optional "articles" list of untyped maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

internal data class ArticlesDocument(
    @SerializedName("articles")
    val articles: List<MutableMap<String, Any?>>?
)
