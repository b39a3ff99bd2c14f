package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

/**
 * The app configuration's "analytics_configuration": where the HTTP logger sends events, the
 * consent key it needs, the parameters it adds to each event, and the settings of the external
 * analytics services ("parsely", "firebase", "chartbeat") that the app also logs to.
 */
data class HttpAnalyticsConfiguration(
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("app_id")
    val appIdentifier: String? = null,
    @SerializedName("consent_key")
    val consentKey: String? = null,
    @SerializedName("parameters")
    val parameters: Map<String, BoundParameter>? = null,
    @SerializedName("external")
    val external: Map<String, Map<String, Any>>? = null,
)
