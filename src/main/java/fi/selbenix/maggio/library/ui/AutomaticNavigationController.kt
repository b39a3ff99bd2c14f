package fi.selbenix.maggio.library.ui

/**
 * The section swipers that are resumed, by tab group id, so that navigation started by the app
 * (a bookmark, a link, a notification) can reach the swiper that shows the tab.
 */
object AutomaticNavigationController {
    val swiperScrollers: MutableMap<String, SwiperScroller> = mutableMapOf()
}
