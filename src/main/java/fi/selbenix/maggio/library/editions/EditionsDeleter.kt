/*
 * Turns the manager's callback-style delete into a suspend call and announces each successful
 * deletion to collectors of deletedEditionFlow; a failed delete returns false and announces
 * nothing.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditionsDeleter(private val downloadedEditionsManager: DownloadedEditionsManager) {
    private val deletedEditionMutableFlow = MutableSharedFlow<Edition>()
    val deletedEditionFlow: SharedFlow<Edition> = deletedEditionMutableFlow.asSharedFlow()

    /**
     * Deletes the edition's downloaded files; deletedEditionFlow tells of it when that succeeded.
     */
    suspend fun deleteEdition(edition: Edition): Boolean {
        val deleted = suspendCoroutine { continuation ->
            downloadedEditionsManager.deleteEdition(edition.id) { continuation.resume(it) }
        }
        if (deleted) {
            // With no buffer or replay, emit waits until every current collector has taken the
            // edition; with no collector the edition is dropped.
            deletedEditionMutableFlow.emit(edition)
        }
        return deleted
    }
}
