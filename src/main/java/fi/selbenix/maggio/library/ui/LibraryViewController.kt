/*
 * Builds the library's bottom tab bar from tab group configs and hands the tabs to a
 * TabBarController, which shows each tab's fragment in the library content view. Without groups,
 * every tab config plus the bookmarks, downloads and settings entries become one combined tab, and
 * the bar is hidden. onTabSelected stores the chosen tab id in a companion field, and the next
 * controller reopens that tab. showProduct and showTab select the matching group's bar item. They
 * then either ask that group's registered swiper scroller to move to the tab or record the tab in
 * pendingTabs.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.ITab.IdentifierInfo
import fi.selbenix.common.ui.tabbar.ITab.LocalInfo
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import java.util.UUID

class LibraryViewController(
    activity: Activity,
    fragmentManager: FragmentManager,
    private val bottomTabBar: BottomNavigationView,
    bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val containsIssues: Boolean
) : TabBarController.TabSelectionListener {

    private val assetPack: AssetPack?
    private var tabBarController: TabBarController

    init {
        // The asset pack must be read before tabsFromGroups runs, because each group tab loads its
        // icon from it while being built.
        assetPack = AssetPackHolder.getAssetPack()
        val tabs = tabsFromGroups()
        // tabIndex is kept across instances, so it falls back to the first tab when the new tab
        // list is shorter.
        this.tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomTabBar,
            null,
            R.id.m_library_content_view,
            tabs,
            tabs.getOrElse(tabIndex) { tabs[0] },
            this,
            true
        )

        // With no groups there is only the combined tab, so the bar has nothing to switch between.
        if (tabGroups == null) {
            bottomTabBar.setVisibility(View.GONE)
        } else {
            bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar)
        }
    }

    private fun singleTabFromTabConfigs(): List<ITab> {
        // Reserved entries are appended after the configured identifiers in a fixed order. For
        // example, configs "a" and "b" with a bookmarks provider and issues give [a, b,
        // _bookmarks_, _downloads_, _settings_].
        val tabs = ArrayList(tabConfigs.map { config -> config.identifier })
        // Bookmarks need both a provider value and containsIssues, so without issues there is
        // never a bookmarks entry.
        val hasBookmarksProvider =
            (Provider.bookmarksProvider.value?.value != null) && containsIssues
        val containsIssues = containsIssues

        if (hasBookmarksProvider) {
            tabs.add("_bookmarks_")
        }
        if (containsIssues) {
            tabs.add("_downloads_")
        }
        tabs.add("_settings_")

        val singleTabs = listOf<ITab>(SingleTabFromTabConfigs(tabs))
        return singleTabs
    }

    private fun tabsFromGroups(): List<ITab> {
        if (tabGroups == null) {
            return singleTabFromTabConfigs()
        }

        val tabs = ArrayList<ITab>()
        // Each group's id is its position in tabGroups. showProduct and showTab pass that same
        // position to setSelectedItemId, so ids must stay equal to list indexes.
        for ((index, tab) in tabGroups.withIndex()) {
            tabs.add(object : ITab {

                private val localInfo: LocalInfo

                init {
                    // The icon falls back to a transparent drawable when there is no asset pack or
                    // the pack returns no drawable for the name.
                    localInfo = LocalInfo(
                        tab.name,
                        assetPack?.getDrawable(tab.icon) ?: ColorDrawable(Color.TRANSPARENT)
                    )
                }

                // A new fragment is built on each call, chosen by group type. GROUP and BOOKS use
                // an empty list when their tab lists are null. A SEARCH group must have
                // searchBaseUrl set, since `!!` throws otherwise.
                override fun fragment(): Fragment {
                    return when (tab.type) {
                        TabGroupConfig.Type.GROUP -> {
                            LibrarySwiperFragment.create(
                                tab.tabs ?: ArrayList(),
                                tab.name
                            )
                        }

                        TabGroupConfig.Type.EDITABLE_FEED -> {
                            LocalNews3000Fragment.create(tab.name)
                        }

                        TabGroupConfig.Type.SEARCH -> {
                            SearchNewsFragment.create(tab.searchBaseUrl!!, tab.name)
                        }

                        TabGroupConfig.Type.BOOKS -> {
                            BooksContainerFragment.create(tab.booksTabs ?: emptyList())
                        }
                    }
                }

                override fun getId(): Int {
                    return index
                }

                override fun getIdentifierInfo(): IdentifierInfo? {
                    return null
                }

                override fun getLocalInfo(): LocalInfo {
                    return localInfo
                }
            })
        }
        return tabs
    }

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // For group tabs the id is the list index, so init can reuse it with getOrElse as the
        // starting tab.
        tabIndex = tab.id
    }

    fun showProduct(productId: String, scrollToId: UUID, callback: () -> Unit) {
        // The first config in list order whose primary tag, productTags or secondaryProductTags
        // contains the id wins.
        val foundTabConfig = tabConfigs.find {
            it.productTag == productId
                    || it.productTags?.contains(productId) == true
                    || it.secondaryProductTags?.contains(productId) == true
        }

        val tabConfigIdentifier = foundTabConfig?.identifier
        // With no matching config, nothing is navigated and the callback still runs.
        if (tabConfigIdentifier == null) {
            callback()
            return
        }

        // The first group listing the identifier is used. With none, the bar selection is left
        // unchanged and groupIdOrDefault gets null.
        val tabGroup = tabGroups?.find { it.tabs?.contains(tabConfigIdentifier) == true }
        tabGroup?.let { group ->
            val tabIndex = tabGroups?.indexOf(group) ?: 0
            bottomTabBar.setSelectedItemId(tabIndex)
        }

        val groupId = groupIdOrDefault(tabGroup?.name)
        val scroller = AutomaticNavigationController.swiperScrollers[groupId]

        // With no scroller registered for this group yet, the tab waits for it and the callback
        // runs at once.
        if (scroller != null) {
            scroller.showTabFor(tabConfigIdentifier, scrollToId, callback)
        } else {
            // Only one pending tab is kept per group, so a later request replaces an earlier one
            // that has not been consumed.
            AutomaticNavigationController.pendingTabs[groupId] = tabConfigIdentifier
            callback()
        }
    }

    fun showTab(tabId: String) {
        // Same lookup and selection as showProduct, but with no scroll target and no callback.
        val tabGroup = tabGroups?.find { it.tabs?.contains(tabId) == true }
        tabGroup?.let { group ->
            val tabIndex = tabGroups?.indexOf(group) ?: 0
            bottomTabBar.setSelectedItemId(tabIndex)
        }

        val groupId = groupIdOrDefault(tabGroup?.name)
        val scroller = AutomaticNavigationController.swiperScrollers[groupId]

        if (scroller != null) {
            scroller.showTabFor(tabId)
        } else {
            AutomaticNavigationController.pendingTabs[groupId] = tabId
        }
    }

    companion object {
        // Remembers the selected tab across controller instances.
        private var tabIndex = 0
    }
}
