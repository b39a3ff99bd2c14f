/*
 * Runs a one-time cleanup that deletes the cached issues JSON file and clears the stored issues
 * etag. It records completion as a boolean in the app's legacy SharedPreferences, so later calls
 * return early.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.model.IssuesEtagStore

import java.io.File

class VersionChecks(
    private val context: Context,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesJsonFile: File
) {

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    /**
     * Reads false until the clearing step has completed once.
     */
    private val didClearEtagAndIssuesJsonFor201911039
        get() = preferences.getBoolean(
            KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_201911039,
            false
        )

    private fun setDidClearEtagAndIssuesJsonFor201911039() {
        preferences.edit().putBoolean(KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_201911039, true).apply()
    }

    // One-time removal of the cached issues JSON and its etag, remembered in preferences.
    fun performClearEtagAndIssuesJsonFor201911039() {
        if (didClearEtagAndIssuesJsonFor201911039) return
        // The delete result is ignored, so a file that is already missing still lets the step
        // complete.
        issuesJsonFile.delete()
        issuesEtagStore.setEtag(null)
        // The flag is written last, so if the process stops before this line, the clearing runs
        // again on the next call; apply saves it asynchronously.
        setDidClearEtagAndIssuesJsonFor201911039()
    }

    companion object {
        private const val KEY_DID_CLEAR_ETAG_AND_ISSUES_JSON_201911039 = "did_clear_etag_and_issues_json_for_201911039"
        @JvmStatic
        fun create(context: Context, issuesEtagStore: IssuesEtagStore, issuesJsonFile: File) = VersionChecks(context, issuesEtagStore, issuesJsonFile)
    }
}
