/*
 * Keeps the list of downloaded editions and publishes it through a shared flow. Each load reads
 * the downloaded ids and resolves each id to an edition one after another, then drops the misses
 * and sorts the rest newest first. Collectors launched in the given scope reload whenever any
 * active download reports COMPLETED and on every deletion event. Nothing is emitted until load
 * first runs, so the caller starts the initial load.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.editions.EditionsStandalone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DownloadedEditionsFragmentContentProvider(
    private val editionsStandalone: EditionsStandalone,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay, a list emitted before anyone collects is lost, and later collectors wait for
     * the next load.
     */
    private val contentMutableFlow = MutableSharedFlow<List<Edition>>()

    val contentFlow: SharedFlow<List<Edition>> = contentMutableFlow.asSharedFlow()

    init {
        downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            // At least one download has completed -> reload
            if (downloads.any { it.value.state == EditionDownloadState.COMPLETED }) {
                load()
            }
        }.launchIn(scope)
        editionsDeleter.deletedEditionFlow.onEach { load() }.launchIn(scope)
    }

    /**
     * Turns the callback lookup into a suspend call. If the callback never fires, the load hangs,
     * and a second call throws.
     */
    private suspend fun loadEdition(uuid: UUID) = suspendCoroutine<Edition?> {
        editionsStandalone.editions.editionProvider.edition(uuid) { edition ->
            it.resume(edition)
        }
    }

    /**
     * Runs on the fs context. Ids whose lookup gives null are skipped, and the list is sorted by
     * date, descending.
     */
    suspend fun load() = withContext(CoroutineContexts.fs) {
        val editions: List<Edition> = mutableListOf<Edition>().apply {
            editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions().forEach { downloaded ->
                loadEdition(downloaded.id)?.let(::add)
            }
        }.sortedByDescending { it.date }
        contentMutableFlow.emit(editions)
    }
}
