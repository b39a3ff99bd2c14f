/*
 * LibraryPageAdapter reads position to choose the configuration passed to matches. A false result
 * makes it rebuild the page.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A swiper page made for one tab configuration at one position. When the tabs change, the page is
 * kept only while the configuration at its position still matches it.
 */
interface TabConfigEquality {
    val position: Int

    fun matches(tabConfiguration: TabConfiguration): Boolean
}
