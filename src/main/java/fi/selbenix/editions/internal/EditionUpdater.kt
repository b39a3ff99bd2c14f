/*
 * Runs a catalog update and then a rescan of the downloaded editions in one main-scope coroutine,
 * turning any exception into a false result.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val provider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) {
    /**
     * Updates the catalogs, then rescans the downloaded editions; completion runs on the main
     * thread with false when the update failed.
     */
    fun updateEditions(completion: (Boolean) -> Unit) {
        Scopes.main.launch {
            val success = try {
                provider.update()
                // Reached only after a successful update, so a failed update also skips the
                // rescan.
                onDiskEditionsProvider.refresh()
                true
            } catch (exception: Exception) {
                // The exception is logged rather than rethrown, so completion always runs exactly
                // once.
                Log.warn(exception)
                false
            }
            completion(success)
        }
    }
}
