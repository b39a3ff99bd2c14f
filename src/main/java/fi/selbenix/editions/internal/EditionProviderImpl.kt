/*
 * Wraps EditionsDatabaseListProvider. Single lookups and counts run provider.read inside a
 * main-scope coroutine and pass the result to the callback. editions builds its Paginator straight
 * from catalogDatabase, without a coroutine.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Answers from the SQLite catalogs; callbacks run on the main thread.
 */
internal class EditionProviderImpl(private val provider: EditionsDatabaseListProvider) : EditionProvider {
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launch {
            // Passes null on when the catalog holds no edition with this id.
            callback(provider.read { it.edition(id) })
        }
    }

    override fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, limit: Int?): Paginator =
        provider.catalogDatabase.editions(productTags, startDate, endDate, limit)

    override fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit) {
        Scopes.main.launch {
            callback(provider.read { it.editionCounts(productTags) })
        }
    }
}
