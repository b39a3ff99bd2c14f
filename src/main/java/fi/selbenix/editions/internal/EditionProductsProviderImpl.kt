/*
 * Reads the products from the catalog database inside a main-scope coroutine and passes them to
 * the callback. The callback runs exactly once, with an empty list in place of any failure.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(private val provider: EditionsDatabaseListProvider) : EditionProductsProvider {
    override fun products(callback: (List<EditionsProduct>) -> Unit) {
        Scopes.main.launch {
            // A catalog that can't be read (not downloaded yet) has no products.
            callback(runCatching { provider.read { it.products() } }.getOrDefault(emptyList()))
        }
    }
}
