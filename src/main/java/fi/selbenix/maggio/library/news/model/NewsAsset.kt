package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

/** A file an article's HTML uses (a script, a style sheet, a font), fetched from url and asked for by localName. */
data class NewsAsset(
    @SerializedName("remote_url") val url: String = "",
    @SerializedName("local_name") val localName: String? = null,
)
