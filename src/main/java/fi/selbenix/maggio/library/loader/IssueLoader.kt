/*
 * Contract of a catalog-backed issue source: a listener receives each loaded list, and resume and
 * pause bracket the time the source follows catalog changes.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Loads a selection of the legacy issue catalog. While resumed it follows catalog updates.
 */
interface IssueLoader {
    fun pause()
    fun refresh()
    fun resume()
    fun setListener(listener: IssueLoaderListener?)

    interface IssueLoaderListener {
        fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>)
    }
}
