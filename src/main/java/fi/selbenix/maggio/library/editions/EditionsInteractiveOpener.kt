/*
 * Looks the edition up and opens it at the page. When it is not among the downloaded editions, the
 * call first starts or joins its download and suspends until that download ends. Any missing piece
 * (no standalone setup, an unknown id, a failed or cancelled download) ends the call without
 * opening anything.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.Provider
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Opens an edition at a page, downloading it first when needed, as when the user follows a
 * bookmark or a link to it.
 */
class EditionsInteractiveOpener {
    suspend fun openEditionById(id: UUID, page: Int) {
        val editionsStandalone = Provider.editionsStandalone.get() ?: return
        val editions = editionsStandalone.editions
        val edition = editionAsync(editions.editionProvider, id) ?: return
        val downloadCoordinator = editionsStandalone.downloadCoordinator
        if (editions.downloadedEditionsProvider.downloadedEditions().none { it.id == id }) {
            downloadCoordinator.download(edition)
            // download has already published this id, so the current value does not match at once.
            // A missing entry also ends the wait, and then only the downloaded list below can tell
            // whether the download succeeded.
            val finished = downloadCoordinator.activeDownloadsFlow.first { downloads ->
                downloads[id]?.state.let {
                    it == null || it == EditionDownloadState.COMPLETED || it == EditionDownloadState.FAILED || it == EditionDownloadState.CANCELLED
                }
            }
            if (finished[id]?.state != EditionDownloadState.COMPLETED &&
                editions.downloadedEditionsProvider.downloadedEditions().none { it.id == id }
            ) return
        }
        editions.editionPresenter.openEdition(edition, page) {}
    }
}

/**
 * The edition with the given id, or null when the catalog does not hold it.
 */
suspend fun getEditionForUuid(id: UUID, editionProvider: EditionProvider) =
    editionAsync(editionProvider, id)
