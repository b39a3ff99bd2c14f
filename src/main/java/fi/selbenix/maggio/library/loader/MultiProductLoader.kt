/*
 * Collects catalog issues whose product tag is one of the given products, optionally narrowed to a
 * single organization tag, sorts them and hands them to the listener as a list. resume registers a
 * catalog listener so that every catalog update re-runs refresh, and pause removes it. refresh can
 * also be called directly, and it reports only to whatever listener setListener last stored.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

class MultiProductLoader(
    private val products: Array<String>,
    private val organizationTag: String? = null
) : IssueLoader {
    private var listener: IssueLoader.IssueLoaderListener? = null
    /**
     * May be null, since every use goes through ?.; without a catalog, pause and resume do nothing
     * and refresh reports an empty list.
     */
    private val issueCatalog = IssueCatalogHolder.getIssueCatalog()
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() = refresh()

        override fun onIssuesInformationUpdated() {}
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun refresh() {
        // A missing catalog or a null filter result becomes an empty array, so the listener is
        // still called, with an empty list.
        var issues = issueCatalog?.filteredIssues { products.contains( it.productTag )} ?: emptyArray()
        if (organizationTag != null) {
            issues = issues.filter { organizationTag == it.organizationTag }.toTypedArray()
        }

        // Newest first; issues with the same publish date follow the order of the products
        if (products.size > 1) {
            issues.sortWith { first, second ->
                if (first.publishDate == second.publishDate) {
                    // Example: products ["a","b"] and two issues with the same date tagged b and a
                    // gives indexes 1 and 0, so the a issue comes first; with one product no sort
                    // runs and catalog order is kept.
                    products.indexOf(first.productTag).compareTo(products.indexOf(second.productTag))
                } else {
                    second.publishDate.compareTo(first.publishDate)
                }
            }
        }

        listener?.onIssuesLoaded(this, issues.toList())
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }

}
