/*
 * Holds the latest-issue title font and its default button style, read from JSON by Gson.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.FontConfig

data class LatestIssueDisplayConfig(
    @SerializedName("title")
    val title: FontConfig,

    @SerializedName("default_button")
    val defaultButton: ButtonDisplayConfig,
)
