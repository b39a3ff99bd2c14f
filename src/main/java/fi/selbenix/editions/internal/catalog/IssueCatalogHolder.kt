/*
 * Keeps the process's single IssueCatalog reference, which lookups such as downloadValuesFromUUID
 * read.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider

/**
 * The legacy issue catalog of the process, set up by the app when the editions SDK is off.
 */
object IssueCatalogHolder {
    private var issueCatalog: IssueCatalog? = null

    fun getIssueCatalog(): IssueCatalog? = issueCatalog

    /**
     * Each call builds a new catalog and replaces the previous one; getIssueCatalog returns null
     * before the first call.
     */
    internal fun configure(fileLoader: AllIssuesLoader, issueCatalogProvider: OnDiskEditionsProvider): IssueCatalog {
        return IssueCatalog(fileLoader, issueCatalogProvider).also { issueCatalog = it }
    }
}
