/*
 * Runs an issue-list sync in one of two ways. When the factory yields an editions list provider,
 * it asks that provider to update and then reloads the issue catalog on the main thread. Otherwise
 * it sends an anonymous get-issues request through a content service and handles the response on
 * the background executor. Each started sync first posts a start event on the main thread and
 * later posts an end event carrying a success flag. On the HTTP path, a 200 body is written to the
 * issues JSON file before the catalog reloads, a 304 counts as success, and either code stores the
 * time of the last sync.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import java.io.File
import java.net.HttpURLConnection
import java.util.Date
import java.util.concurrent.Executor

/** @exclude */
internal class LibrarySync constructor(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    internal val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    private val errorReporter: ((errorMessage: String, e: Exception?) -> Unit)?,
    private val editionsListProviderFactory: () -> EditionsListProvider?,
    internal val onIssuesUpdatedCallback: OnIssuesUpdatedCallback? = null
) {

    private val mainExecutor = UiThreadExecutor

    private var editionsListProvider: EditionsListProvider? = null
    /**
     * Holds in-flight HTTP requests so cancelUpdates can cancel them; only the HTTP path adds
     * entries here.
     */
    private val currentRequests = hashSetOf<Cancelable>()

    /**
     * Posts to the main thread, so listeners receive the end event there whichever thread finished
     * the sync.
     */
    internal fun broadcastOnSyncFinished(isSuccessful: Boolean) {
        mainExecutor.execute { syncBroadcaster.broadcastEndSync(300, isSuccessful) }
    }

    /**
     * Synchronized on this instance, so completions handled on the background executor run one at
     * a time.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(urlDownload: URLDownload, success: Boolean, error: Exception?) {
        if (!success) {
            Log.warn("sync issues finished with error", error)
            broadcastOnSyncFinished(isSuccessful = false)
            return
        }

        val code = urlDownload.httpStatusCode
        val data = urlDownload.downloadedBytes
        // An empty body is accepted only with 304; any other empty response clears the stored etag
        // and ends the sync as failed.
        if (data.isEmpty() && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            errorReporter?.invoke("sync issues request finished with no data, but status was not 304 - status: $code, we'll clear the etag", null)
            issuesEtagStore.etag = null

            broadcastOnSyncFinished(isSuccessful = false)
            return
        }

        try {

            // Read only for the debug log in the 304 branch.
            val etag = issuesEtagStore.etag

            val issuesPreference = AndroidVersionUtils.legacyPreferences(context)

            Log.debug("status is: $code")
            when (code) {
                HttpURLConnection.HTTP_OK -> {
                    // A null file means no issues JSON location exists for the current storage
                    // option, which is reported and treated as failure.
                    val issuesJsonFile: File? = DataStorage.issuesJsonFile(context, storageLocationProvider())
                    if (issuesJsonFile != null) {
                        if (Helpers.saveBytesToDisk(issuesJsonFile, data)) {
                            // The catalog reload runs on the main thread; an exception thrown
                            // synchronously by updateIssues clears the etag and fails the sync.
                            mainExecutor.execute {
                                try {
                                    issueCatalog.updateIssues(SyncIssuesUpdateCallback(this, urlDownload))
                                } catch (e: Exception) {
                                    errorReporter?.invoke("unexpected error while parsing issues", e)
                                    issuesEtagStore.etag = null

                                    broadcastOnSyncFinished(isSuccessful = false)
                                }
                            }
                        } else {
                            broadcastOnSyncFinished(isSuccessful = false)
                        }
                    } else {
                        errorReporter?.invoke("unexpected error saving issues metadata file", null)
                        broadcastOnSyncFinished(false)
                    }
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    Log.debug("not modified, etag: $etag")
                    broadcastOnSyncFinished(isSuccessful = true)
                }
                else -> {
                    errorReporter?.invoke("unexpected code from issues: $code", null)
                    broadcastOnSyncFinished(isSuccessful = false)
                }
            }

            // This depends only on the status code. On 200 it runs while the catalog reload is
            // still queued on the main thread, and also when the file save returned false.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                val date = Date()
                issuesPreference.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, date.time).apply()
            }
        } catch (e: Exception) {
            errorReporter?.invoke(
                "unexpected error while loading issues, http status: ${urlDownload.httpStatusCode}, " +
                    "expected content length: ${urlDownload.expectedTotalContentLength}, " +
                    "downloaded content length: ${urlDownload.receivedResponseLength}",
                e
            )
            broadcastOnSyncFinished(false)
        }
    }

    /**
     * Only requests from the HTTP path are cancelled; an update already running through the
     * editions list provider is not tracked.
     */
    fun cancelUpdates() {
        currentRequests.forEach { it.cancel() }
        currentRequests.clear()
    }

    fun syncIssues() {
        // Neither check broadcasts anything, so a skipped sync emits no start or end event.
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider()) {
            return
        }

        // Created on the first sync and kept; if the factory returns null, it is asked again on
        // the next sync.
        if (editionsListProvider == null) {
            editionsListProvider = editionsListProviderFactory()
        }

        mainExecutor.execute { syncBroadcaster.broadcastStartSync(300) }

        editionsListProvider?.let { listProvider ->
            listProvider.update()
                .success { shouldReload ->
                    if (shouldReload || issueCatalog.allIssues().isEmpty()) {
                        mainExecutor.execute {
                            issueCatalog.updateIssues(IssuesRetryCallback(this))
                        }
                    } else {
                        broadcastOnSyncFinished(isSuccessful = true)
                    }
                }
                .error { error ->
                    Log.error("Error getting issues $error")
                    // On error a non-empty catalog is kept as is and the sync fails; an empty one
                    // still gets a reload attempt through ErrorRetryCallback.
                    if (issueCatalog.allIssues().isEmpty()) {
                        mainExecutor.execute {
                            issueCatalog.updateIssues(ErrorRetryCallback(this))
                        }
                    } else {
                        broadcastOnSyncFinished(isSuccessful = false)
                    }
                }
        } ?: run {
            val callback = object : DistributionServiceHelper.DistributionServiceCallback {
                override fun onRequestFinished(urlDownload: URLDownload, success: Boolean, error: Exception?) {
                    currentRequests.remove(urlDownload)

                    // A cancelled download ends the sync as failed without parsing its response.
                    if (urlDownload.isCanceled) {
                        mainExecutor.execute { syncBroadcaster.broadcastEndSync(300, false) }
                    } else {
                        // Response handling, which writes a file and preferences, runs on the
                        // background executor.
                        backgroundExecutor.execute { onSyncIssuesRequestCompleted(urlDownload, success, error) }
                    }
                }
            }

            val distributionService = distributionServiceProvider.newContentService()
            val cancelable = distributionService.performGetIssuesAnonymousRequest(callback)
            currentRequests.add(cancelable)
        }
    }

    companion object {
        /**
         * Preferences key for the epoch milliseconds of the last 200 or 304 response.
         */
        private const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }

}
