/*
 * Carries the manual news-caching flag and its explanation text, as parsed by Gson from JSON.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class NewsCacheConfig(
    @SerializedName("manual_enabled")
    private val manualEnabled: Boolean?,
    @SerializedName("manual_explanation") val manualCachingExplanation: String?,
) {
    companion object {
        fun default() = NewsCacheConfig(
            manualEnabled = false,
            manualCachingExplanation = null,
        )
    }

    /**
     * A missing or null flag counts as disabled.
     */
    fun isManualCachingEnabled(): Boolean = manualEnabled ?: false
}
