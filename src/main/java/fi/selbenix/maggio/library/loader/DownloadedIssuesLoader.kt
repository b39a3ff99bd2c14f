/*
 * Delivers the catalog's on-disk issues to one listener, newest publish date first. resume()
 * registers a catalog listener whose two callbacks both run refresh(), and pause() removes it.
 * resume() loads nothing itself, so a caller must also call refresh() to get the first list.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

/**
 * The catalog's issues that are on disk, newest first. While resumed it follows the catalog and
 * the issues' on-disk state (a download finished, an issue was deleted).
 */
class DownloadedIssuesLoader : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null
    private val issueCatalog = IssueCatalogHolder.getIssueCatalog()
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() = refresh()

        override fun onIssuesInformationUpdated() = refresh()
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun refresh() {
        // With no catalog the listener still gets an empty list.
        val issues = issueCatalog?.filteredIssues(OnDiskIssueFilter) ?: emptyArray()
        // Nothing is delivered while no listener is set.
        listener?.onIssuesLoaded(this, issues.sortedByDescending { it.publishDate })
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }
}
