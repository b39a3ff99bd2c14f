/*
 * Declares the product tab's row kinds and list shapes; reordering the row constants renumbers the
 * recycler view types that depend on their ordinals.
 */
package fi.selbenix.maggio.library.ui.editions.product

/**
 * The rows of the product tab; the ordinals are the recycler view types.
 */
enum class EditionsProductFragmentViewType {
    LATEST_EDITION,
    HEADER,
    EDITION,
}

/**
 * The shape of the product tab's list, from its width and height.
 */
enum class Orientation {
    UNKNOWN,
    LANDSCAPE,
    PORTRAIT,
}
