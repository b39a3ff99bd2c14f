/*
 * Sums the sizes of the files under the editions' storage directories on the fs executor and posts
 * the total back through the UI executor.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val uiExecutor: Executor,
    private val fsExecutor: Executor,
) : EditionsDiskUsageProvider {
    override fun diskUsage(completion: (Long) -> Unit) {
        fsExecutor.execute {
            val storageOption = storageLocationProvider()
            // Null directories are dropped, and only regular files are counted, so a missing
            // directory adds 0. For example, catalog files of 100 and 300 bytes plus a 50-byte
            // cover give 450.
            val bytes = listOfNotNull(
                DataStorage.issuesCacheDir(context, storageOption),
                DataStorage.editionsCoverCacheDir(context, storageOption),
                DataStorage.catalogDatabaseDir(context, storageOption),
            ).sumOf { directory -> directory.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
            uiExecutor.execute { completion(bytes) }
        }
    }
}
