/*
 * Builds the bottom navigation menu from the tab list and keeps one TabFragment per tab inside one
 * container, showing only the selected page and hiding the rest. A menu tap flows through
 * selectTab to showTab, which either pops the current tab's stack back to its root or calls
 * switchToTab. switchToTab swaps the pages in a hide/show transaction, updates currentFragment and
 * currentTab, and then syncs the bar. Pages are looked up by the tab's position in tabs, so pages
 * and the menu must follow the tabs order. onDestroyView drops the fragment manager and pages,
 * after which switching and configuration return early.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    private val topTabBar: TabLayout?,
    private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean
) {

    private var pages: List<Fragment>? = null
    private var currentFragment: Fragment? = null
    var currentTab: ITab? = null
        private set

    /**
     * Returning false from selectTab, when no tab has the item id, leaves the bottom bar's
     * selection unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
        selectTab(it.itemId)
    }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // The position is read from the tab bar and used as an index into tabs, so the top
            // tabs must be in the same order as tabs.
            val position = topTabBar!!.selectedTabPosition
            selectTab(tabs[position].id)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            popCurrentTabToRoot()
        }
    }

    init {
        Assertions.assertMainThread()
        // Construction fails with IllegalStateException when no bottom bar is given.
        check(bottomTabBar != null)
        val bottomBar: BottomNavigationView = bottomTabBar

        bottomBar.setLabelVisibilityMode(if (showLabels) {
            LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        } else {
            LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
        })

        // Clearing first keeps the menu from holding duplicate items if the same bar is configured
        // again.
        bottomBar.menu.clear()
        // Each tab's id becomes its menu item id and its index becomes the item order, so
        // selectTab can map a tapped item back to its tab.
        tabs.forEachIndexed { index, tab ->
            val addedWithIdentifierInfo = tab.identifierInfo?.let { identifierInfo ->
                bottomBar.menu.add(Menu.NONE, tab.id, index, identifierInfo.titleId).setIcon(identifierInfo.iconId)
            }

            // localInfo is used only when identifierInfo is null; a tab that has neither gets no
            // menu item.
            if (addedWithIdentifierInfo == null) {
                tab.localInfo?.let { localInfo ->
                    bottomBar.menu.add(Menu.NONE, tab.id, index, localInfo.title).setIcon(localInfo.icon)
                }
            }
        }

        bottomBar.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        configureTabs(tabs, initialTab)
    }

    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        // Without a fragment manager, no pages are set and no tab is shown.
        val fragmentManager = fragmentManager ?: return

        // When fragments already exist, pages holds all of them in the manager's order, and
        // switchToTab indexes this list by tab position.
        pages = if (fragmentManager.fragments.isEmpty()) {
            // the tabs are created the first time like this
            createTabs(tabs)
        } else {
            // existing fragments are reused; the first one that isn't hidden becomes the current one
            fragmentManager.fragments.also {
                if (currentFragment == null) {
                    currentFragment = it.firstOrNull { !it.isHidden }
                }
            }
        }

        // show the tab of the current fragment, or the initial tab if there is none
        val tabFragment = currentFragment as? TabFragment
        // animated = false makes showTab always switch, even if currentTab already matches. first
        // throws if the fragment's tabId is not in tabs.
        tabFragment?.tabId?.let {
            showTab(tabs.first { tab -> tab.id == it }, animated = false)
        } ?: showTab(initialTab)
    }

    /**
     * Each page is added hidden in its own transaction. commit is asynchronous, so the pages
     * attach later on the main thread.
     */
    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fragmentManager = fragmentManager ?: return emptyList()

        val pages: MutableList<Fragment> = ArrayList(tabs.size)
        tabs.mapTo(pages) { tab ->
            TabFragment.create(tab.fragment(), tab)
        }

        for (page in pages) {
            fragmentManager.beginTransaction().apply {
                add(containerId, page)
                hide(page)
                commit()
            }
        }
        return pages
    }

    private fun popCurrentTabToRoot() {
        currentFragment?.let { fragment ->
            (fragment as? TabFragment)?.popToRoot()
        }
    }

    fun hasTab(tab: ITab): Boolean {
        return tabs.contains(tab)
    }

    /**
     * The listener is notified after showTab, including when a tap on the current tab only popped
     * it to root.
     */
    private fun selectTab(menuItemId: Int): Boolean {
        tabs.firstOrNull { it.id == menuItemId }?.let { tab ->
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            return true
        }
        return false
    }

    /**
     * For example, with tab A current, tapping A again pops A's stack, and tapping B switches to
     * B.
     */
    private fun showTab(tab: ITab, animated: Boolean = true) {
        //if tapped on the same, then use to go back to home
        if (tab == currentTab && animated) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    private fun updateTabBarIfNeeded(index: Int) {
        updateBottomTabIfNeeded(index)
    }

    private fun updateBottomTabIfNeeded(index: Int) {
        bottomTabBar?.let { tabBar ->
            val tabId = tabs[index].id
            // The listener is detached while setting selectedItemId, so a programmatic change does
            // not run back into selectTab or notify tabSelectionListener.
            if (tabBar.selectedItemId != tabId) {
                tabBar.setOnNavigationItemSelectedListener(null)
                tabBar.selectedItemId = tabId
                tabBar.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
            }
        }
    }

    /**
     * Resyncs the shown page with the bar's selected item. Because showTab is animated here, an
     * item that is already current gets popped to root. first throws if no tab has that id.
     */
    fun checkTabBarState() {
        val menuItemId = bottomTabBar?.selectedItemId ?: return
        tabs.first { it.id == menuItemId }.let { tab ->
            showTab(tab)
        }
    }

    fun openFragment(fragment: Fragment) {
        // Requires a current page that is a TabFragment; the cast throws otherwise.
        val fragmentManager: TabFragment = currentFragment as TabFragment
        fragmentManager.replaceFragment(fragment, addToBackStack = true)
    }

    fun popAllTabsToRoot() {
        pages?.forEach {
            (it as? TabFragment)?.popToRoot()
        }
    }

    /**
     * Unlike selectTab, this skips the reselect check and does not notify tabSelectionListener.
     */
    fun switchToTab(selectedTab: ITab) {
        val fragmentManager = fragmentManager ?: return

        val oldFragment = currentFragment
        val tabIndex = tabs.indexOf(selectedTab)
        // A tab missing from tabs gives an index of -1, and getOrNull then returns null, so
        // nothing changes; the same happens after pages is cleared.
        val newFragment = pages?.getOrNull(tabIndex) ?: return

        fragmentManager.beginTransaction().apply {
            oldFragment?.let { hide(it) }
            show(newFragment)
            commit()
        }

        currentFragment = newFragment
        currentTab = selectedTab

        (newFragment as? TabVisibility)?.onTabVisibilityChanged(true)

        // Re-showing the same page only signals that it is visible.
        if (oldFragment is TabVisibility && oldFragment != newFragment) {
            (oldFragment as TabVisibility).onTabVisibilityChanged(false)
        }

        updateTabBarIfNeeded(tabIndex)
    }

    /**
     * currentTab is kept. Afterwards popAllTabsToRoot does nothing, and switchToTab and
     * configureTabs return early.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }
}
