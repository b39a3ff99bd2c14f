package fi.selbenix.maggio.library.model

/** The titles and pinning of the built-in bookmarks, downloads and settings tabs. */
data class SpecialTabsConfiguration(
    val bookmarks: SpecialTabConfig,
    val downloads: SpecialTabConfig,
    val settings: SpecialTabConfig,
)
