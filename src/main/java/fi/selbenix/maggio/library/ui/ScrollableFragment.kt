/*
 * One-method contract; each implementer decides what resetting its scroll means.
 */
package fi.selbenix.maggio.library.ui

/**
 * A page of the section swiper that can go back to its top, as a tap on the current tab or on the
 * logo asks for.
 */
interface ScrollableFragment {
    fun resetScroll()
}
