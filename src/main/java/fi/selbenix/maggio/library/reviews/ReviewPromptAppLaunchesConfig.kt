package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * The launch rule of the review prompt: at least times launches within the last periodDays days.
 */
data class ReviewPromptAppLaunchesConfig(
    @SerializedName("times") val times: Int,
    @SerializedName("period_days") val periodDays: Int,
)
