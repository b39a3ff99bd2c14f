/*
 * Opens an edition at a page from a bookmark's GUID string by parsing it to a UUID and launching
 * the open on the main scope.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import java.util.UUID
import kotlinx.coroutines.launch

class EditionBookmarkOpener(): IIssueBookmarkOpener {

    private val editionsInteractiveOpener = EditionsInteractiveOpener()

    override fun openIssue(guid: String, page: Int) {
        // Throws IllegalArgumentException for a malformed guid, before any coroutine is launched.
        val uuid = UUID.fromString(guid)
        Scopes.main.launch {
            editionsInteractiveOpener.openEditionById(uuid, page)
        }
    }
}
