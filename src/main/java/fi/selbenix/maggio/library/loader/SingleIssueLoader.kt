/*
 * Looks up a single issue by guid in the shared catalog and reports it to the listener as a list
 * of zero or one element. resume subscribes to catalog updates so that each update re-runs
 * refresh, and pause unsubscribes.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

class SingleIssueLoader(private val guid: String) : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null
    private val issueCatalog = IssueCatalogHolder.getIssueCatalog()
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() = refresh()

        override fun onIssuesInformationUpdated() {}
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun refresh() {
        var issue: MaggioIssue? = null
        issueCatalog?.let {
            val filteredIssues = it.filteredIssues{ it.guid== guid }
            if (!filteredIssues.isNullOrEmpty()) {
                // When several issues share the guid, only the first match is reported.
                issue = filteredIssues[0]
            }
        }

        // A missing catalog, a null result or no match all end here, so the listener is always
        // called, with an empty list.
        if (issue == null) {
            listener?.onIssuesLoaded(this, emptyList())
        } else {
            listener?.onIssuesLoaded(this, listOf(issue!!))
        }
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }

}
