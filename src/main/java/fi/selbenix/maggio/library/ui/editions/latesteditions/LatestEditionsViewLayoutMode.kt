/*
 * Four fixed modes; the enum itself holds no column counts or sizes.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

/**
 * How many columns a latest-editions view lays its covers in, and so how tall they get.
 */
enum class LatestEditionsViewLayoutMode {
    REDUCED_HEIGHT,
    FILL_WIDTH,
    FILL_WIDTH_EXTRA_HEIGHT,
    LESS_REDUCED_HEIGHT,
}
