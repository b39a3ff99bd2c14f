/*
 * Drives a ViewPager of library tabs for one group, wiring a LibraryPageAdapter, an optional tab
 * navigation controller and page-change listeners to it. The selected page index is kept per group
 * name in a companion map, so a later controller for the same group returns to that page, with -1
 * meaning nothing saved. Tab configuration updates feed the adapter and narrow the visible tab
 * list. Front tab changes and automatic navigation requests move the pager to a tab by its
 * identifier. onResume registers this controller with AutomaticNavigationController and applies
 * any pending tab for the group, and onPause unregisters it.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import java.lang.ref.WeakReference
import java.util.UUID

class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val localeContext: LocaleContext,
    private val tabs: List<String>,
    private val groupName: String,
    private val userProfile: UserProfile,
    fragmentManager: FragmentManager,
    private val context: Context,
    display: ProductAccessGroupDisplay,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController?,
) : TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {
    /**
     * Starts as the full tab list and is replaced by the configured subset in
     * onTabConfigurationUpdated; onFrontTabChanged maps tab ids to positions through it.
     */
    private var visibleTabs = tabs

    private val pageChangeListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Saves the position under the group so a later controller can restore it, and
            // re-expands the app bar so a collapsed toolbar shows again after each page switch.
            override fun onPageSelected(position: Int) {
                selectedPagePosition[groupName] = position
                appBar.setExpanded(true)
            }
        }

    private val libraryPageAdapter: LibraryPageAdapter
    private val tabConfigurationProvider: TabConfigurationProvider
    private var tabNavigationController: TabNavigationController? = null
    private val libraryViewPagerEventWriter: LibraryViewPagerEventWriter

    init {
        // Seeds the entry only when absent, so a position saved by an earlier controller for the
        // same group is kept.
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = NO_SAVED_POSITION
        }
        libraryPageAdapter =
            LibraryPageAdapter(
                localeContext,
                fragmentManager,
                context,
                display,
                object : LibraryPageAdapter.Callbacks {
                    override fun onPagesChanged(reset: Boolean) {
                        // Rebinds the tab bar to the pager whenever the adapter's pages change.
                        tabNavigationController?.setViewPager(viewPager)

                        // Only a reset drops the saved position; otherwise the pager stays on its
                        // current item.
                        if (reset) {
                            // Clear the saved position and go to the first tab
                            selectedPagePosition[groupName] = NO_SAVED_POSITION
                            viewPager.setCurrentItem(0, false)
                        }
                    }
                },
                groupName,
                userProfile.appConfig?.isEditionsSdkEnabled ?: false
            )
        viewPager.adapter = libraryPageAdapter
        // The provider gets this controller as its update listener, but only through a
        // WeakReference.
        tabConfigurationProvider = TabConfigurationProvider(userProfile, WeakReference(this), tabs)
        // The factory may return null, so every use of tabNavigationController is null-safe.
        tabNavigationController = tabNavigationControllerFactory(libraryPageAdapter)

        tabNavigationController?.setup(
            tabTitleProvider(),
            viewPager,
            pageChangeListener,
            userProfile.uiConfiguration,
            hideTabs()
        )

        // A new tracker is created for each controller and stored under the group name, replacing
        // any tracker already held for that group.
        FrontTabTracker().apply {
            addListener(this@LibrarySwiperViewController)
            FrontTabTrackerHolder.frontTabTrackers[groupName] = this
        }

        libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
        viewPager.addOnPageChangeListener(FrontSectionChangeNotifierHolder.frontSectionChangeNotifier)

        // Restore the last selected page, if any
        val pos = selectedPagePosition[groupName] ?: 0
        // Only positive positions are restored: 0 is already the pager's first item and -1 means
        // nothing was saved.
        if (pos > 0) {
            viewPager.setCurrentItem(pos, false)
        }
    }

    /**
     * With zero or one tab the tab bar is hidden, e.g. tabs = ["front"] gives true.
     */
    private fun hideTabs(): Boolean = tabs.size < 2

    /**
     * When tabs are hidden, a stub provider reports a single centre tab with an empty title and a
     * transparent image as its view.
     */
    private fun tabTitleProvider(): TabTitleProvider =
        if (hideTabs()) {
            object : TabTitleProvider {
                override fun getCount(): Int = 1

                override fun getTitle(position: Int) = ""

                override fun getTabGroup(position: Int) = TabGroup.TAB_GROUP_CENTER

                override fun getTitleView(position: Int): View {
                    val imageView = ImageView(context)
                    imageView.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                    return imageView
                }
            }
        } else {
            libraryPageAdapter.tabTitleProvider
        }

    override fun onFrontTabChanged(tabId: String) {
        // A tab id missing from visibleTabs yields -1 and the change is ignored.
        val position = visibleTabs.indexOf(tabId)
        if (position > -1) {
            viewPager.currentItem = position
        }
    }

    fun onPause() {
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    fun onResume() {
        AutomaticNavigationController.swiperScrollers[groupName] = this
        // A tab requested while paused is removed from the pending map and shown now, so it is
        // applied only once.
        AutomaticNavigationController.pendingTabs.remove(groupName)?.let { showTabFor(it) }
        (viewPager.adapter as? LibraryPageAdapter)?.getFragmentAt(viewPager.currentItem)?.onResume()
    }

    fun onSwiperDidAppear() {
        tabNavigationController?.setTabBarVisible(!hideTabs())

        // The saved position is reported to the event writer as selected each time the swiper
        // appears; -1 (nothing saved) is reported as page 0.
        var pos = selectedPagePosition[groupName] ?: 0
        if (pos == -1) {
            // back to the start - first tab
            pos = 0
        }
        libraryViewPagerEventWriter.onPageSelected(pos)
    }

    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
        libraryPageAdapter.setTabConfigurations(tabConfigurations, specialTabsConfiguration)

        // Initially the full tab list is visible; narrow it to the configured tabs
        visibleTabs =
            tabs.filter {
                it in tabConfigurations.map { config -> config.identifier }
            }

        RichieErrorReporting.addBreadcrumb("Found ${tabConfigurations.size} tab configurations for swiper with $groupName as group id")
        // Publishes the configurations under this group for readers of CurrentTabListHolder.
        CurrentTabListHolder.getTabsConfiguration()[groupName] = tabConfigurations
    }

    override fun showTabFor(tabId: String) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        // POSITION_NONE means the adapter has no page for the identifier, so the request is only
        // logged.
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
        } else {
            viewPager.setCurrentItem(position, true)
        }
    }

    override fun showTabFor(
        tabId: String,
        scrollingToId: UUID,
        callback: () -> Unit
    ) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)

        // Obtains the page object at the target position so it can be checked for issue scrolling;
        // when it is not an IssueViewDisplayer the callback is never invoked.
        val item = libraryPageAdapter.instantiateItem(viewPager, position)
        if (item is IssueViewDisplayer) {
            // Give the page switch time to settle before scrolling to the issue
            AndroidVersionUtils.mainLooperHandler()
                .postDelayed(250L) {
                    item.scrollToDisplayIssue(scrollingToId.toString(), callback)
                }
        }
    }

    companion object {
        /**
         * Shared by every controller in the process and keyed by group name, so saved positions
         * outlive a single controller.
         */
        private val selectedPagePosition = mutableMapOf<String, Int>()
        private const val NO_SAVED_POSITION = -1
    }
}
