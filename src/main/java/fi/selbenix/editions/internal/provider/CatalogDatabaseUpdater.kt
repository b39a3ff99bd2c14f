/*
 * Closes the catalog database, refreshes each organization database concurrently from its mapped
 * URL, and reopens the catalog once all updates finish or one fails. Organizations whose database
 * the catalog does not return are skipped.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class CatalogDatabaseUpdater(
    private val organizationURLs: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    private val catalogDatabase: CatalogDatabase
) {

    suspend fun update() {
        withContext(CatalogDatabaseUpdaterKt.getFsWriteContext()) {
            // The database is closed on the main thread while the organization databases are rewritten
            withContext(SupervisorJob() + Dispatchers.Main) {
                catalogDatabase.close()
            }
            try {
            // Entries with no organization database are dropped before any request is made.
            organizationURLs.mapNotNull { (orgId, url) ->
                catalogDatabase.getOrganizationDB(orgId)
                    ?.let { OrganizationDatabaseUpdater(url, requestFactory, it) }
            }.map {
                Log.info("updating ${it.url}....")
                async { it.update() }
            }.awaitAll()
            } finally {
                // Runs even when an update throws, so the catalog is not left closed.
                catalogDatabase.open()
            }
        }
    }

}
