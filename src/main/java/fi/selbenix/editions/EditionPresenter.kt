/*
 * Drives an edition from download to reading. Callers start, cancel and query downloads by edition
 * id, then open a downloaded edition in the reader and get any failure back as an OpenError.
 */
package fi.selbenix.editions

import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import java.util.UUID

interface EditionPresenter {
    /**
     * Downloads the edition and prepares it for reading; progress and the outcome go to listener.
     */
    fun downloadEdition(edition: Edition, listener: IssueDownloadCoordinator.DownloadProgressListener)

    /**
     * Takes only the id, so no Edition object is needed to stop a download.
     */
    fun cancelDownload(editionId: UUID)

    fun isDownloading(editionId: UUID): Boolean

    /**
     * Opens a downloaded edition in the reader, at page when given. completion gets null once the
     * reader is started.
     */
    fun openEdition(edition: Edition, page: Int? = null, completion: (OpenError?) -> Unit)
}
