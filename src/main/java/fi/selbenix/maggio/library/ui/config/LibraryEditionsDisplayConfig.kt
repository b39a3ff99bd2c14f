/*
 * Wraps the latest-issue display settings under the JSON key latest_issue.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName

public data class LibraryEditionsDisplayConfig(
    @SerializedName("latest_issue")
    val latestIssue: LatestIssueDisplayConfig,
)
