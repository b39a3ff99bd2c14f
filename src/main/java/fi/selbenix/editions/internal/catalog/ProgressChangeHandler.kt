/*
 * Listens to the library's download broadcasts and turns them into DownloadProgressListener calls
 * for one issue, ignoring broadcasts about other issues. Register it with progressFilter, whose
 * six actions match the branches of onReceive. Between broadcasts it keeps the expected download
 * size, taken from the first progress report that gives one and reused in later progress and
 * completion reports. On failure, stop or ready, it calls the downloadEnded callback and clears
 * that size. Failures are reported to the listener at most once while notifiedError stays false.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.common.Log
import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit
) : BroadcastReceiver() {
    /**
     * Set after the first failure is reported; nothing in this class clears it, so later failures
     * for this instance go unreported.
     */
    var notifiedError = false
    /**
     * Zero means the total is not yet known. It is reset on start, completion and end.
     */
    private var expectedTotalBytes: Long = 0

    /**
     * Runs the caller's callback before clearing the stored total.
     */
    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A broadcast without a parseable UUID extra makes UUID.fromString throw.
        val uuid = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))

        // The filter matches actions only, so broadcasts for other issues arrive here and must be
        // dropped.
        if (issueId != uuid) return

        Log.verbose { "issue id: $uuid, action: $action" }

        when (action) {
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED" -> {
                onDownloadEnded()

                val errorMessage = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE")
                // A missing or empty message is reported with a null exception.
                val exception = if (errorMessage != null && errorMessage.isNotEmpty()) {
                    Exception(errorMessage)
                } else null

                if (!notifiedError) {
                    listener.editionDidFailDownload(uuid, exception)
                    notifiedError = true
                }
            }

            "fi.selbenix.maggio.library.intent.action.STOPPED" -> {
                onDownloadEnded()
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> {
                // Reports completion with downloaded and expected bytes both equal to the stored
                // total, which is 0 if no progress broadcast gave a positive size. This branch
                // does not call downloadEnded.
                listener.editionDownloadProgress(
                    uuid,
                    1.0f,
                    expectedTotalBytes,
                    expectedTotalBytes,
                    true
                )
                expectedTotalBytes = 0
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                val progress = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0)
                // Byte counts arrive as floats and are truncated, so 1536.9 becomes 1536.
                val downloadedBytes = intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES", 0f).toLong()
                val expectedBytes = intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES", 0f).toLong()

                // Only the first positive expected size is kept. For reports of 0, 5000 and then
                // 5200, the total passed on stays 5000.
                if (expectedTotalBytes == 0L && expectedBytes > 0) {
                    expectedTotalBytes = expectedBytes
                }

                // Emitted in Maggio as percentages (e.g. 0, 50, 100), whereas the progress listener interface expects fractions
                listener.editionDownloadProgress(
                    uuid,
                    progress / 100f,
                    downloadedBytes,
                    expectedTotalBytes,
                    false
                )
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                // Clears any total left over from an earlier download before the new one starts.
                expectedTotalBytes = 0
                listener.editionWillStartDownload(uuid)
            }

            "fi.selbenix.maggio.library.intent.action.ISSUE_READY" -> {
                // The end callback runs before the listener hears the issue is ready.
                onDownloadEnded()
                listener.editionDidDownload(uuid)
            }
        }
    }

    companion object {
        /**
         * Builds a new filter on every access, covering the same six actions handled in onReceive.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                val filter = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE")
                filter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                filter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                filter.addAction("fi.selbenix.maggio.library.intent.action.STOPPED")
                filter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                filter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
                return filter
            }
    }
}
