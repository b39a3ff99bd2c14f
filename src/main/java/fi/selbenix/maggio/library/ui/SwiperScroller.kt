/*
 * Two overloads: one only switches tab, and the other also takes an issue UUID and a completion
 * callback.
 */
package fi.selbenix.maggio.library.ui

import java.util.UUID

/**
 * A resumed section swiper that can be told to show one of its tabs, optionally scrolling that
 * page to an issue; the callback runs once the issue is shown.
 */
interface SwiperScroller {
    fun showTabFor(tabId: String)

    fun showTabFor(tabId: String, scrollingToId: UUID, callback: () -> Unit)
}
