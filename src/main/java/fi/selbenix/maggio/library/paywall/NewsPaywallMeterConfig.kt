/*
 * Reads the paywall's meter settings from JSON, with a default for every missing key.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * The "meter" object of the paywall configuration. Gson leaves out keys that the JSON lacks, so
 * the getters give their defaults.
 */
class NewsPaywallMeterConfig(
    @SerializedName("free_articles_per_period") private val freeArticles: Int? = null,
    @SerializedName("period_days") private val periodLengthDays: Int? = null,
    @SerializedName("required_entitlements") private val requiredEntitlementList: List<String>? = null,
    @SerializedName("show_full_paywall_when_all_articles_used") private val showFullPaywall: Boolean? = null,
    @SerializedName("hide_meter_strip") private val hideStrip: Boolean? = null,
    @SerializedName("display_config") val displayConfig: MeterDisplayConfig? = null,
) {
    /**
     * A missing count gives 0, so the meter then allows no free articles.
     */
    val freeArticlesPerPeriod: Int
        get() = freeArticles ?: 0

    /**
     * A missing length gives DEFAULT_PERIOD_DAYS, which is 30.
     */
    val periodDays: Int
        get() = periodLengthDays ?: DEFAULT_PERIOD_DAYS

    /**
     * When not empty, the meter is open only to users whose token holds one of these.
     */
    val requiredEntitlements: List<String>
        get() = requiredEntitlementList ?: emptyList()

    /**
     * This flag and hideMeterStrip are off unless the JSON sets them true.
     */
    val showFullPaywallWhenAllArticlesUsed: Boolean
        get() = showFullPaywall ?: false

    val hideMeterStrip: Boolean
        get() = hideStrip ?: false

    private companion object {
        const val DEFAULT_PERIOD_DAYS = 30
    }
}
