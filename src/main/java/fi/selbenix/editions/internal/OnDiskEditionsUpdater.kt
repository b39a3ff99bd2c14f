/*
 * Sets the manager's deletion hook and a catalog update listener at construction. It keeps no
 * state of its own, and its work happens in reaction to those two events.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider

/**
 * Keeps the on-disk state in step with what the manager and the presenter do: a deleted edition
 * stops downloading and leaves the on-disk list, and after each catalog update the remains of
 * downloads that never finished (the app was stopped during one) are deleted.
 */
internal class OnDiskEditionsUpdater(
    provider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
) {
    init {
        // Assigning replaces any earlier hook, since onEditionDeleted holds a single function.
        downloadedEditionsManager.onEditionDeleted = { editionId ->
            if (editionPresenter.isDownloading(editionId)) {
                // Checked first, so only a running download is cancelled.
                editionPresenter.cancelDownload(editionId)
            }
            onDiskEditionsProvider.updateOnDiskStateForIssue(editionId, false, false, null)
        }
        provider.addUpdateListener { deleteUnfinishedDownloads() }
    }

    private fun deleteUnfinishedDownloads() {
        // Editions still downloading are kept, so only stale leftovers are removed. Each deletion
        // then fires the hook above, which clears that edition's on-disk state.
        onDiskEditionsProvider.onDiskEditions.values
            .filter { !it.isReadyToBePreparedForPresentation && !editionPresenter.isDownloading(it.editionId) }
            .forEach { downloadedEditionsManager.deleteEdition(it.editionId) {} }
    }
}
