/*
 * Holds the in-app update settings that Gson reads from JSON keys, with both update thresholds
 * counted in days.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class InAppUpdateConfig(
    @SerializedName("enabled") val isEnabled: Boolean,
    @SerializedName("flexible_update_threshold_days") val flexibleUpdateThreshold: Int,
    @SerializedName("immediate_update_threshold_days") val immediateUpdateThreshold: Int,
)
