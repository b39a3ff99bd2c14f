/*
 * Deletes an edition's download directory on the file-system executor, then switches to the UI
 * executor to run the deletion hook and then the caller's completion. Callers such as
 * OnDiskEditionsUpdater rely on that hook to clean up related state. isDownloaded is answered from
 * the provider's list, not from the file system.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.StorageLocationProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.UUID
import java.util.concurrent.Executor

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val uiExecutor: Executor,
) : DownloadedEditionsManager {
    /**
     * Told on the UI executor after an edition's files are gone.
     */
    var onEditionDeleted: ((UUID) -> Unit)? = null

    override fun deleteEdition(editionId: UUID, completion: (Boolean) -> Unit) {
        ExecutorPool.fsExecutor.execute {
            // Resolved on the background thread; when the directory is null, the deletion reports
            // false.
            val directory = DataStorage.issueDownloadDir(context, StorageLocationProvider(), editionId.toString())
            // A directory that is already gone counts as deleted, so deleting the same edition
            // twice still reports true.
            val deleted = directory != null && (!directory.exists() || Helpers.deleteDirectory(directory))
            uiExecutor.execute {
                // Runs before completion and whatever the outcome, so the hook sees every delete
                // request.
                onEditionDeleted?.invoke(editionId)
                completion(deleted)
            }
        }
    }

    fun isDownloaded(editionId: UUID): Boolean =
        downloadedEditionsProvider.downloadedEditions().any { it.id == editionId }
}
