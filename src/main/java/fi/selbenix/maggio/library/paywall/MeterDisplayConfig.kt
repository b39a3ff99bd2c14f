/*
 * Metered-paywall texts parsed by Gson: a plural format for free articles and an optional
 * get-access text.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class MeterDisplayConfig (
    @SerializedName("meter_free_articles_text")
    val freeArticlesText: PluralFormatString,
    @SerializedName("meter_get_access_text")
    val getAccessText: String?
)
