/*
 * Builds a CatalogDatabase and a CatalogDatabaseUpdater over the same organizations, and gives the
 * database the same Mutex. Construction creates the catalog directory and opens the database.
 * update() runs the updater under the lock and then calls the listeners.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import java.io.File
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The SQLite catalogs of the given organizations: one "<org>.sqlite3" per organization in
 * catalogDirectory, fetched from catalogUrlTemplate with the organization in place of its "%s".
 * Queries and updates share one mutex, so no page is read while a catalog file is rewritten.
 */
internal class EditionsDatabaseListProvider(
    catalogDirectory: String,
    catalogUrlTemplate: String,
    organizations: List<String>,
    networking: AppdataNetworking,
) {
    private val mutex = Mutex()
    private val updateListeners = ArrayList<() -> Unit>()

    val catalogDatabase = CatalogDatabase(organizations, catalogDirectory, mutex)

    private val catalogDatabaseUpdater = CatalogDatabaseUpdater(
        organizations.associateWith { String.format(Locale.ENGLISH, catalogUrlTemplate, it) },
        UrlAsyncFactory(networking),
        catalogDatabase,
    )

    init {
        File(catalogDirectory).mkdirs()
        catalogDatabase.open()
    }

    /**
     * Must be called on the main thread; listeners are told on it after every update.
     */
    suspend fun update() {
        mutex.withLock {
            catalogDatabaseUpdater.update()
        }
        // Listeners run after the lock is released, so one of them may call read() without waiting
        // on itself.
        updateListeners.forEach { it() }
    }

    /**
     * Runs block on the file-system context while no update rewrites the catalogs.
     */
    suspend fun <T> read(block: (CatalogDatabase) -> T): T =
        mutex.withLock {
            // The Mutex isn't reentrant, so a block that calls read() or update() again waits
            // forever.
            withContext(CoroutineContexts.fs) { block(catalogDatabase) }
        }

    fun addUpdateListener(listener: () -> Unit) {
        updateListeners += listener
    }
}
