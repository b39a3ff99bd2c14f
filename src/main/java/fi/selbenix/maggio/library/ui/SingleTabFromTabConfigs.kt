/*
 * Adapts a list of tab identifiers to ITab. It reports id 0 and no identifier or local info. Each
 * fragment() call asks LibrarySwiperFragment.create for a swiper with the list and a null group.
 */
package fi.selbenix.maggio.library.ui

import androidx.fragment.app.Fragment
import fi.selbenix.common.ui.tabbar.ITab
import java.util.ArrayList

/**
 * The one tab of an app config without tab groups: a section swiper of all the given tabs, in no
 * group. The bottom bar is hidden then, so the tab has no title or icon of its own.
 */
class SingleTabFromTabConfigs(private val tabs: ArrayList<String>) : ITab {
    override fun getId(): Int = 0

    override fun getIdentifierInfo(): ITab.IdentifierInfo? = null

    override fun getLocalInfo(): ITab.LocalInfo? = null

    override fun fragment(): Fragment = LibrarySwiperFragment.create(tabs, null)
}
