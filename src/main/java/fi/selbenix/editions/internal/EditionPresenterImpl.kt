/*
 * Connects the public presenter API to IssueDownloadCoordinator and IssueDownloader. Downloads are
 * keyed by edition id and described by ContentValues built from the Edition. Opening first checks
 * the downloaded list, then readies the reader and starts its activity through an intent.
 * openEdition invokes its completion synchronously on the caller's thread, either with null or
 * with one OpenError.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

internal class EditionPresenterImpl(
    private val context: Context,
    onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) : EditionPresenter {
    /**
     * Each presenter has its own coordinator, which holds the broadcast handlers for the downloads
     * it started.
     */
    private val downloadCoordinator = IssueDownloadCoordinator(context)

    override fun downloadEdition(edition: Edition, listener: IssueDownloadCoordinator.DownloadProgressListener) {
        downloadCoordinator.download(edition.id, downloadValues(edition), listener)
    }

    override fun cancelDownload(editionId: UUID) {
        downloadCoordinator.cancel(editionId)
    }

    override fun isDownloading(editionId: UUID): Boolean = downloadCoordinator.isDownloading(editionId)

    override fun openEdition(edition: Edition, page: Int?, completion: (OpenError?) -> Unit) {
        // Checked first, so the reader is never touched for an edition whose download has not
        // finished.
        if (downloadedEditionsProvider.downloadedEditions().none { it.id == edition.id }) {
            completion(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        try {
            // Must run before readingIntent. Any exception from it, from building the intent or
            // from startActivity ends in the catch below as EDITION_OPENING_ERROR.
            IssueDownloader.ensureReader()
            // The new-task flag lets the activity start even when context is not an Activity,
            // which Android requires for such contexts.
            val intent = IssueDownloader.readingIntent(context, edition.id)
                .putExtra("ProductTag", edition.productTag)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The page extra is added only for a non-null page, so null adds no extra at all.
            page?.let { intent.putExtra(IssueDownloader.EXTRA_PAGE, it) }
            context.startActivity(intent)
            completion(null)
        } catch (exception: Exception) {
            Log.error("Opening edition ${edition.id} failed", exception)
            completion(OpenError.EDITION_OPENING_ERROR)
        }
    }

    /**
     * The values the download events carry, keyed as for the legacy catalog's issues.
     */
    private fun downloadValues(edition: Edition) = ContentValues().apply {
        // Uses the MaggioIssue keys that downloadValuesFromUUID also uses, so the downloader gets
        // the same shape for catalog issues and editions. PRODUCT is not set here, and a null
        // description is stored as null.
        put(MaggioIssue.GUID, edition.id.toString())
        put(MaggioIssue.NAME, edition.title)
        put(MaggioIssue.DESCRIPTION, edition.description)
        put(MaggioIssue.COVER_IMAGE_URL, edition.coverURL)
        put(MaggioIssue.PRODUCT_NAME, edition.productName)
        put(MaggioIssue.PRODUCT_TAG, edition.productTag)
        put(MaggioIssue.ORGANIZATION_TAG, edition.organizationTag)
        put(MaggioIssue.IS_AVAILABLE_FREE, edition.hasFreeDownload)
    }
}
