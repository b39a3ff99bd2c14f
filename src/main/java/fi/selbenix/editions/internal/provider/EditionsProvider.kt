/*
 * Implemented by EditionsListProvider, which delegates to a MultiListProvider.
 */
package fi.selbenix.editions.internal.provider

import io.reactivex.Single

/**
 * A source of the legacy issue list; update() emits true when the list on disk changed.
 */
interface EditionsProvider {
    fun update(): Single<Boolean>
}
