/*
 * Keeps one entry per edition being downloaded, keyed by edition id, and republishes a copy of the
 * whole map on every change. download registers the entry, and the SDK's progress listener then
 * moves it through DOWNLOADING and PREPARING_FOR_PRESENTATION until a completion, failure or
 * cancel calls finish. finish publishes the final state and then drops the entry from the private
 * map only. So activeDownloadsFlow keeps showing the final state until the next change, while
 * activeDownloads and isDownloading already leave it out.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs edition downloads and publishes their state, on the main thread. A finished download
 * (completed, failed or cancelled) is published once more with its final state and then leaves
 * activeDownloads; failures also go to errorFlow.
 */
class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    downloadedEditionsManager: DownloadedEditionsManager,
) {
    /**
     * Insertion-ordered, so the published maps list downloads in the order they were started.
     */
    private val downloads = LinkedHashMap<UUID, EditionDownloadInformation>()

    private val activeDownloadsMutableFlow = MutableStateFlow<Map<UUID, EditionDownloadInformation>>(emptyMap())
    val activeDownloadsFlow: StateFlow<Map<UUID, EditionDownloadInformation>> = activeDownloadsMutableFlow.asStateFlow()

    /**
     * With room for 16 and the oldest dropped, tryEmit never fails; with replay 0, a failure
     * emitted while nobody collects is not kept.
     */
    private val errorMutableFlow = MutableSharedFlow<EditionDownloadInformation>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val errorFlow: SharedFlow<EditionDownloadInformation> = errorMutableFlow.asSharedFlow()

    val activeDownloads: Map<UUID, EditionDownloadInformation>
        get() = downloads.toMap()

    fun isDownloading(editionId: UUID): Boolean = downloads.containsKey(editionId)

    fun download(edition: Edition) {
        // A second call for an edition already running is ignored, so at most one download and one
        // listener exist per id.
        if (downloads.containsKey(edition.id)) return
        update(information(edition, EditionDownloadState.DOWNLOADING, 0f))
        editionPresenter.downloadEdition(edition, object : IssueDownloadCoordinator.DownloadProgressListener {
            override fun editionWillStartDownload(editionId: UUID) {}

            override fun editionDownloadProgress(editionId: UUID, progress: Float, downloadedBytes: Long, totalBytes: Long, done: Boolean) {
                // Progress that arrives after a cancel or finish is ignored, so it cannot bring
                // the entry back.
                if (!downloads.containsKey(editionId)) return
                val state = if (done) EditionDownloadState.PREPARING_FOR_PRESENTATION else EditionDownloadState.DOWNLOADING
                update(information(edition, state, progress))
            }

            override fun editionDidDownload(editionId: UUID) {
                finish(information(edition, EditionDownloadState.COMPLETED, 1f))
            }

            override fun editionDidFailDownload(editionId: UUID, exception: Exception?) {
                val failed = information(edition, EditionDownloadState.FAILED, 0f, exception)
                finish(failed)
                errorMutableFlow.tryEmit(failed)
            }
        })
    }

    fun cancel(editionId: UUID) {
        if (!downloads.containsKey(editionId)) return
        editionPresenter.cancelDownload(editionId)
        // Keeps the last progress; finish then ignores any later completion or failure callback
        // for this id, since the entry is gone by then.
        downloads[editionId]?.let { finish(it.copy(state = EditionDownloadState.CANCELLED)) }
    }

    private fun information(edition: Edition, state: EditionDownloadState, progress: Float, error: Throwable? = null) =
        EditionDownloadInformation(edition, state, progress, error) { cancel(edition.id) }

    private fun update(information: EditionDownloadInformation) {
        downloads[information.edition.id] = information
        activeDownloadsMutableFlow.value = downloads.toMap()
    }

    private fun finish(information: EditionDownloadInformation) {
        if (!downloads.containsKey(information.edition.id)) return
        update(information)
        downloads.remove(information.edition.id)
    }
}
