/*
 * Process-wide mutable maps with no locking; nothing here adds or removes entries, so their
 * lifetime is up to the callers.
 */
package fi.selbenix.maggio.library.ui

/**
 * The section swipers that are resumed, by tab group id, so that navigation started by the app
 * (a bookmark, a link, a notification) can reach the swiper that shows the tab.
 */
object AutomaticNavigationController {
    val swiperScrollers: MutableMap<String, SwiperScroller> = mutableMapOf()

    /** The tab to show, by tab group id, asked for before that group's swiper was resumed. */
    val pendingTabs: MutableMap<String, String> = mutableMapOf()
}
