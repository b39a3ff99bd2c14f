/*
 * Keeps the last selected page and a list of listeners, and fans each page selection out to them;
 * scroll progress and scroll state are ignored.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager

/**
 * Listens to the section swipers' pages and tells the section pages which page is now the current
 * one, so that a page knows when the user sees it. Page 0 is current until a swipe or tap selects
 * another one.
 */
class FrontSectionChangeNotifier : ViewPager.OnPageChangeListener {
    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(page: Int)
    }

    private val listeners = mutableListOf<FrontSectionChangeNotifierListener>()

    var currentPage: Int = 0
        private set

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // A listener already added is not added twice, so it is told once per selection.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        listeners.remove(listener)
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        // Dispatching over a copy lets a listener add or remove listeners while being told.
        listeners.toList().forEach { it.onPageSelected(position) }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
