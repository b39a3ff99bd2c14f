/*
 * Yields editions batch by batch, each batch wrapped in a Result.
 */
package fi.selbenix.editions

interface Paginator {
    /**
     * Delivers the next page of editions; a page with hasMore false is the last one.
     */
    fun next(callback: (Result<Page>) -> Unit)
}
