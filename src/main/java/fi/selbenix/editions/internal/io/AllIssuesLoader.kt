/*
 * The storage location is asked for again on each load, and the file is parsed with the shared
 * Gson instance. completion is called exactly once per load, whether the read succeeded or not. On
 * failure the migration callback runs on the file-system executor before completion is queued.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import java.util.concurrent.Executor

/**
 * Reads the merged legacy issue list (issues.json) on the file-system executor and hands its
 * issues over on the UI executor. A missing or unreadable list gives null and runs
 * migration201911039, which clears the list's etag so the next sync fetches it whole.
 */
class AllIssuesLoader(
    private val context: Context,
    private val uiExecutor: Executor,
    private val fsExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val migration201911039: () -> Unit,
) {
    private class IssueList(@SerializedName("issues") val issues: List<RemoteIssue>?)

    fun load(completion: (List<RemoteIssue>?) -> Unit) {
        fsExecutor.execute {
            val issues = try {
                // A missing file location is turned into an exception so it takes the same failure
                // path as a read or parse error.
                val file = DataStorage.issuesJsonFile(context, storageLocationProvider())
                    ?: throw Exception("no storage for issues.json")
                file.bufferedReader().use {
                    // A list without an "issues" key gives an empty list, not null, so the caller
                    // gets null only when the read itself failed.
                    GsonProvider.defaultGson.fromJson(it, IssueList::class.java).issues.orEmpty()
                }
            } catch (exception: Exception) {
                Log.warn("Unable to read issues.json: $exception")
                migration201911039()
                null
            }
            uiExecutor.execute { completion(issues) }
        }
    }
}
