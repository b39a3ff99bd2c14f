/*
 * Deletes an edition's downloaded files asynchronously, reporting success through a callback.
 */
package fi.selbenix.editions

import java.util.UUID

interface DownloadedEditionsManager {
    /**
     * Removes the downloaded files of the edition; completion runs on the main thread.
     */
    fun deleteEdition(editionId: UUID, completion: (Boolean) -> Unit)
}
