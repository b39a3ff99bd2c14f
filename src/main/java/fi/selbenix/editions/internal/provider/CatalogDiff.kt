/*
 * Parses a catalog change from JSON, mapping snake_case fields onto the data class and reporting
 * whether the issues hash changed.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

data class CatalogDiff(
    @SerializedName("issues_hash")
    val issuesHash: String,
    @SerializedName("previous_issues_hash")
    val previousIssuesHash: String,
    @SerializedName("issues_diff")
    val diff: Array<DiffOperation>
) {
    val containsChanges: Boolean
        get() = issuesHash != previousIssuesHash
    companion object {
        fun fromData(json: String): CatalogDiff? {
            // Any parse exception is logged and turned into null, so callers must handle a missing
            // diff.
            return try { gson.fromJson(json, CatalogDiff::class.java) } catch (e: Exception) {
                Log.error("Error parsing CatalogDiff: $e")
                null
            }
        }

        private val gson by lazy { Gson() }
    }
}
