/*
 * Looked up by the issue's UUID; null means no view shows that issue now.
 */
package fi.selbenix.maggio.library.ui.view

import fi.selbenix.maggio.library.ui.IssueViewHolder
import java.util.UUID

/** A screen that shows issues: finds the shown view of an issue, for its download progress. */
interface IssueViewHolderProvider {
    fun getIssueViewHolder(issueId: UUID): IssueViewHolder?
}
