/*
 * Holds the title and text of the paywall shown without news access.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class NoNewsAccessPaywallConfiguration(
    @SerializedName("title") val title: String,
    @SerializedName("text") val text: String
)
