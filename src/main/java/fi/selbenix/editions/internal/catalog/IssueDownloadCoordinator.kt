/*
 * Starts downloads through IssueDownloader and registers a local broadcast receiver per edition,
 * keyed by id in handlers, so a new download of the same edition replaces the old receiver. Each
 * handler unregisters itself through its finish hook. A refused entitlement is reported straight
 * from the downloader callbacks, guarded by the handler's notifiedError flag. cancel and
 * isDownloading go directly to IssueDownloader, and downloadValuesFromUUID builds the matching
 * ContentValues from the legacy catalog.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * Downloads issues through IssueDownloader and turns its broadcasts into calls on a
 * DownloadProgressListener, one ProgressChangeHandler per download.
 */
class IssueDownloadCoordinator(context: Context) {

    interface DownloadProgressListener {
        fun editionWillStartDownload(editionId: UUID)

        /**
         * progress runs from 0 to 1; done is true once every byte of the package has arrived.
         */
        fun editionDownloadProgress(editionId: UUID, progress: Float, downloadedBytes: Long, totalBytes: Long, done: Boolean)

        fun editionDidDownload(editionId: UUID)

        fun editionDidFailDownload(editionId: UUID, exception: Exception?)
    }

    /**
     * Local broadcasts stay inside this process.
     */
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Holds at most one registered handler per edition.
     */
    private val handlers = HashMap<UUID, ProgressChangeHandler>()

    /**
     * Asks IssueDownloader rather than handlers, so downloads started by any path count.
     */
    fun isDownloading(editionId: UUID): Boolean = IssueDownloader.isIssueDownloading(editionId)

    fun download(editionId: UUID, values: ContentValues, listener: DownloadProgressListener) {
        // A repeat download unregisters the previous handler first, so the old listener stops
        // getting events and receivers do not pile up.
        handlers.remove(editionId)?.let(broadcastManager::unregisterReceiver)
        val handler = ProgressChangeHandler(editionId, listener) {
            handlers.remove(editionId)?.let(broadcastManager::unregisterReceiver)
        }
        handlers[editionId] = handler
        // Registered before the download starts, so its first broadcasts are not missed.
        broadcastManager.registerReceiver(handler, ProgressChangeHandler.progressFilter)

        IssueDownloader.download(editionId, values, object : IssueDownloader.DownloadCallbacks {
            // Left empty, because readiness reaches the listener through the registered handler
            // instead.
            override fun onIssueReady(issueId: UUID, intent: Intent?) {}

            override fun onIssueDownloadFailedWithNoEntitlements(issueId: UUID) {
                // Reported here rather than by broadcast, so the listener can tell a refused
                // entitlement from other failures.
                handler.takeUnless { it.notifiedError }?.let {
                    // The flag lives on the handler, so once it is set, a second no-entitlements
                    // report for this download is dropped.
                    it.notifiedError = true
                    listener.editionDidFailDownload(issueId, DownloadInfoException.NoEntitlements)
                }
            }

            // Left empty, because the final outcome reaches the listener through the handler.
            override fun onDownloadProcessFinished(issueId: UUID, success: Boolean, throwable: Throwable?) {}
        })
    }

    fun cancel(editionId: UUID) {
        // Leaves handlers as they are.
        IssueDownloader.cancelDownload(editionId, false)
    }
}

/**
 * The values IssueDownloader is given for an issue of the legacy catalog, keyed by the
 * MaggioIssue names; null when the catalog does not hold the issue.
 */
fun downloadValuesFromUUID(uuid: UUID): ContentValues? {
    // Returns null when no catalog is configured or the catalog lacks the issue.
    val issue = IssueCatalogHolder.getIssueCatalog()?.issue(uuid) ?: return null
    // Unlike EditionPresenterImpl's values, these include PRODUCT and take GUID from the issue's
    // guid field.
    return ContentValues().apply {
        put(MaggioIssue.GUID, issue.guid)
        put(MaggioIssue.NAME, issue.name)
        put(MaggioIssue.PRODUCT, issue.product)
        put(MaggioIssue.DESCRIPTION, issue.description)
        put(MaggioIssue.COVER_IMAGE_URL, issue.coverImageUrl)
        put(MaggioIssue.PRODUCT_NAME, issue.productName)
        put(MaggioIssue.PRODUCT_TAG, issue.productTag)
        put(MaggioIssue.ORGANIZATION_TAG, issue.organizationTag)
        put(MaggioIssue.IS_AVAILABLE_FREE, issue.isAvailableFree)
    }
}
