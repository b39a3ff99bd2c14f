/*
 * Reads the edition catalog through callbacks and a Paginator. The top-level suspend functions
 * wrap each callback API so that coroutine code can await a result. editions returns its Paginator
 * at once, and pages then arrive one call to next at a time.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface EditionProvider {
    fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Newest first. productTags holds product refs ("org/product" or "product"); null means all.
     * The date range is half-open: startDate included, endDate excluded. A null or 0 limit gives
     * one page with everything.
     */
    fun editions(
        productTags: List<String>? = null,
        startDate: Date? = null,
        endDate: Date? = null,
        limit: Int? = null,
    ): Paginator

    /**
     * Edition counts per year ("2024") and month ("03").
     */
    fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit)
}

/**
 * Suspends until the provider's callback fires; the result is null when no edition has the id.
 */
suspend fun editionAsync(editionProvider: EditionProvider, id: UUID): Edition? =
    suspendCoroutine { continuation ->
        editionProvider.edition(id) { continuation.resume(it) }
    }

suspend fun editionCountsAsync(editionProvider: EditionProvider, productTags: List<String>?): Map<String, Map<String, Int>> =
    suspendCoroutine { continuation ->
        editionProvider.editionCounts(productTags) { continuation.resume(it) }
    }

/**
 * A failed Result is rethrown in the awaiting coroutine, so paging errors become ordinary
 * exceptions. The other two wrappers can only return values.
 */
suspend fun nextAsync(paginator: Paginator): Page =
    suspendCoroutine { continuation ->
        paginator.next { result ->
            result.fold(
                onSuccess = { continuation.resume(it) },
                onFailure = { continuation.resumeWithException(it) },
            )
        }
    }
