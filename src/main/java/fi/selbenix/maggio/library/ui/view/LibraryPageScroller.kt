/*
 * Looks up the fragment that the adapter holds at the pager's current position and resets its
 * scroll; a page that is not a ScrollableFragment, or no fragment at all, is left alone.
 */
package fi.selbenix.maggio.library.ui.view

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

/** Scrolls the swiper's current page back to its top, when that page can scroll. */
class LibraryPageScroller(
    private val viewPager: ViewPager,
    private val libraryPageAdapter: LibraryPageAdapter
) {
    fun scrollCurrentPageToTop() {
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ScrollableFragment)?.resetScroll()
    }
}
