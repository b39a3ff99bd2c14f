/*
 * Holds the entitlements endpoint's JSON reply: a token and an optional analytics map.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

data class EntitlementsResponse(
    @SerializedName("token")
    val token: String,

    @SerializedName("analytics_data")
    val analyticsData: Map<*, *>?,
)
