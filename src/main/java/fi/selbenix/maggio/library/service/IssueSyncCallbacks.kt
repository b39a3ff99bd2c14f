/*
 * Catalog update callbacks that end an issues sync; each broadcasts the sync's end on the given
 * LibrarySync, and they differ in what they store and report.
 */
package fi.selbenix.maggio.library.service

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.IssueCatalog

/** Told after a sync reloaded the issue catalog: the issues feed's ETag, and whether the feed changed. */
typealias OnIssuesUpdatedCallback = (issuesJsonETag: String?, updated: Boolean) -> Unit

/**
 * Ends an issues sync whose new issues.json was saved: when the catalog read it, its ETag is kept
 * for the next request and the update is reported; otherwise the ETag is dropped so that the next
 * sync downloads the feed again.
 */
internal class SyncIssuesUpdateCallback(
    private val librarySync: LibrarySync,
    private val download: URLDownload,
) : IssueCatalog.UpdateCallback {
    override fun onIssuesUpdated(success: Boolean) {
        // A failed reload stores a null ETag and skips the issues-updated callback, which is only
        // ever told updated = true.
        val etag = if (success) download.etag else null
        librarySync.issuesEtagStore.etag = etag
        if (success) {
            librarySync.onIssuesUpdatedCallback?.invoke(etag, true)
        }
        // The broadcast comes last, after the ETag store and the callback.
        librarySync.broadcastOnSyncFinished(success)
    }
}

/** Ends an issues sync after the editions list changed and the catalog was reloaded. */
internal class IssuesRetryCallback(private val librarySync: LibrarySync) : IssueCatalog.UpdateCallback {
    override fun onIssuesUpdated(success: Boolean) {
        librarySync.broadcastOnSyncFinished(success)
    }
}

/**
 * Ends an issues sync whose editions list failed to download: the catalog has loaded what is on
 * disk, but the sync itself failed.
 */
internal class ErrorRetryCallback(private val librarySync: LibrarySync) : IssueCatalog.UpdateCallback {
    override fun onIssuesUpdated(success: Boolean) {
        // The catalog's own result is ignored: even a successful load of the files on disk ends
        // the sync as failed.
        librarySync.broadcastOnSyncFinished(false)
    }
}
