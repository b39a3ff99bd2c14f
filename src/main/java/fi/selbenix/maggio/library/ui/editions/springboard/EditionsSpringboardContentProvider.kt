/*
 * Builds springboard content and republishes it on contentFlow each time
 * editionsStandalone.updateFlow emits. The callback-based edition provider is wrapped into suspend
 * functions that fetch one edition per configured product tag plus an optional editorial list.
 * Errors never reach callers: they become empty lists or null.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Page
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EditionsSpringboardContentProvider(
    private val productTags: List<String>,
    private val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {

    /**
     * With no replay, content emitted while nobody collects is dropped, so late collectors wait
     * for the next update.
     */
    private val contentMutableFlow = MutableSharedFlow<SpringboardContent>()
    val contentFlow: SharedFlow<SpringboardContent> = contentMutableFlow.asSharedFlow()

    init {
        editionsStandalone.updateFlow
            .onEach {
                updateContent()
            }
            .launchIn(scope)
    }

    private suspend fun editionsForProducts(products: List<String>): List<Edition> {
        // Bridges the provider's callback into a suspend call; a failed result yields null from
        // getOrNull and hence an empty list.
        return suspendCoroutine { continuation ->
            try {
                editionsStandalone.editions.editionProvider.editions(products).next { result ->
                    val page: Page? = result.getOrNull()
                    continuation.resume(page?.editions ?: emptyList())
                }
            } catch (e: Throwable) {
                // Exceptions thrown while starting the request are logged and resolve to an empty
                // list.
                Log.warn(e)
                continuation.resume(emptyList())
            }
        }
    }

    private suspend fun latestEditionForProduct(product: String): Edition? {
        return suspendCoroutine { continuation ->
            try {
                // Asks for a one-item page and takes its first edition, or null if the page is
                // empty or failed.
                editionsStandalone.editions.editionProvider.editions(
                    productTags = listOf(product),
                    limit = 1
                ).next { result ->
                    val page: Page? = result.getOrNull()
                    val editions = page?.editions ?: emptyList()
                    continuation.resume(editions.firstOrNull())
                }
            } catch (e: Throwable) {
                Log.warn(e)
                continuation.resume(null)
            }
        }
    }

    /**
     * launch returns at once, so onEach does not wait for the rebuild and several rebuilds can run
     * at the same time.
     */
    private suspend fun updateContent() = scope.launch {
        // Tags are fetched one after another; for ["a","b"] where "b" has no edition, the list
        // holds only a's edition.
        val latestEditions = productTags.mapNotNull {
            latestEditionForProduct(it)
        }

        // Without a config, the editorial section is null.
        val editorialProducts = editorialProductsConfig?.let {
            EditorialProductsContent(
                title = it.title,
                titleColor = it.titleColor,
                editions = editionsForProducts(it.products)
            )
        }

        val content = SpringboardContent(latestEditions, editorialProducts)

        contentMutableFlow.emit(content)
    }
}
