/*
 * Pairs a title with the list of catalog entries shown under it.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

data class CatalogEntryGroup(val title: String, val issues: List<CatalogEntry>)
