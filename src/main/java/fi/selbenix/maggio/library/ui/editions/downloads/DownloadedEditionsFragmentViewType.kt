/*
 * Two row kinds: a header and an edition cell.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

/**
 * The rows of the downloads tab; the ordinals are the recycler view types.
 */
enum class DownloadedEditionsFragmentViewType {
    HEADER,
    EDITION,
}
