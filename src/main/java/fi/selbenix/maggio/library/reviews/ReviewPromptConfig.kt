/*
 * Holds the review prompt thresholds and texts, mapped by Gson from snake_case JSON keys, and
 * ReviewPromptManager reads every field.
 */
package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

data class ReviewPromptConfig(
    @SerializedName("minimum_days_between_prompts") val minimumDaysBetweenPrompts: Int,
    @SerializedName("editions_issues_read") val editionsIssuesRead: Int,
    @SerializedName("app_launches") val appLaunches: ReviewPromptAppLaunchesConfig,
    @SerializedName("text_config") val textConfig: ReviewPromptTextConfig,
)
