/*
 * Paginator with no content: every page reports hasMore false, so a caller that follows hasMore
 * stops after the first page.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

/**
 * Answers each next() call straight away, with a successful Page holding an empty list. It can be
 * called any number of times.
 */
class EmptyPaginator : Paginator {
    override fun next(callback: (Result<Page>) -> Unit) {
        callback(Result.success(Page(false, emptyList())))
    }
}
