/*
 * A function that calls update on the wrapped SavedArticlesService, and does nothing when the
 * Optional is empty.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

internal object SavedArticlesUpdateAction : (Optional<SavedArticlesService>) -> Unit {
    override fun invoke(optional: Optional<SavedArticlesService>) {
        optional.value?.update()
    }
}
