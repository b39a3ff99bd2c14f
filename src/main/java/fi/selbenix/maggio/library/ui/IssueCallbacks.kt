/*
 * Contract from the issue grids to their host. The issue arrives nullable, so implementers must
 * handle a tap with no catalog entry; the view and position describe the tapped cell.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Implemented by the host activity of the issue grids: a tapped issue is downloaded or opened,
 * a bookmark opens its issue at the given page.
 */
interface IssueCallbacks {
    fun onIssueSelected(issue: CatalogEntry?, view: View, position: Int)

    fun onBookmarkSelected(maggioGuid: String, pageNumber: Int)
}
