/*
 * Two-callback contract: an issue tap passes only a media type string, while a pick tap passes the
 * whole editorial pick.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.editorialpicks.EditorialPick

/**
 * Implemented by the host activity of the springboards: an issue tap shows the tab that lists
 * it, an editorial pick opens its issue at the pick's page.
 */
interface SpringboardCallbacks {
    fun onSpringboardIssueSelected(mediaType: String)

    fun onSpringboardEditorialPickSelected(editorialPick: EditorialPick)
}
