package fi.selbenix.maggio.library.ui

/**
 * Holds a pair of optional [CatalogEntryGroup]s.
 */
internal data class GroupedIssues(
    val firstGroup: CatalogEntryGroup?,
    val secondGroup: CatalogEntryGroup?,
)
