/*
 * Lists the two page orientations, with INVALID as a third value meaning no match.
 */
package fi.selbenix.common

/**
 * Screen orientation in which an issue's pages are shown; INVALID when the issue has no pages
 * for the current one.
 */
enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    INVALID,
}
