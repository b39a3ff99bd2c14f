/*
 * Shows a swipeable pager of library tabs whose layout and header depend on the configured
 * navigation mode, and hands the pager to a LibrarySwiperViewController. The tab ids and group
 * name come from the arguments written by create(). onCreate reads the user profile and tabs,
 * onCreateView picks the layout, and onViewCreated sets up the top bar and builds the controller
 * from the app config. Resume, pause and visibility events are then passed to the controller. A
 * visibility signal that arrives before the controller exists is kept in a flag and replayed once
 * it is built, and page scrolls re-run the pager's coordinator behavior so bottom toolbars stay
 * above the bar.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.enableHideBarOnScroll
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList

class LibrarySwiperFragment : Fragment(), TabVisibility {

    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * The group name may be null; it is later turned into a group id through groupIdOrDefault.
         */
        fun create(tabs: ArrayList<String>, groupName: String?): LibrarySwiperFragment {
            return LibrarySwiperFragment().also {
                it.arguments = Bundle().also { args ->
                    args.putStringArrayList(TAB_IDS_KEY, tabs)
                    args.putString(TAB_GROUP_NAME_KEY, groupName)
                }
            }
        }
    }

    private val localeContext: LocaleContext = LocaleContextHolder.getLocaleContext()
    private var userProfile: UserProfile? = null
    internal val appLogoProvider = AppLogoProvider()

    /**
     * Stays null if the arguments hold no tab list, and in that case createViewPagerViewController
     * returns null, so no controller is built.
     */
    private var tabs: List<String>? = null

    private var librarySwiperViewController: LibrarySwiperViewController? = null

    private val disposeBag: CompositeDisposable = CompositeDisposable()

    private var viewPager: ViewPager? = null
    private var appBar: AppBarLayout? = null
    /**
     * Set when the tab becomes visible before the controller exists, so onViewCreated can replay
     * the event.
     */
    private var pendingOnTabDidBecomeVisible = false

    /**
     * With empty extras, view models built by the default factory receive neither the arguments
     * bundle nor other extras from this fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = UserProfile.newInstance(context)
        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val useCompactTabNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)
        val mode = navigationMode()
        return when (mode) {
            NavigationMode.TABBED -> inflater.inflate(R.layout.m_library_swiper, container, false)
            NavigationMode.MENU -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            NavigationMode.WITH_BUTTONS -> inflater.inflate(R.layout.m_library_swiper_buttons, container, false)
            // Compact only when the resource flag is true and the logo provider supplies a menu
            // logo; a true flag with a null logo still inflates the tabbed layout.
            NavigationMode.AUTO -> {
                if (useCompactTabNavigator && appLogoProvider.getAppLogoDrawableForMenuTabNavigator() != null)
                    inflater.inflate(R.layout.m_library_swiper_compact, container, false)
                else
                    inflater.inflate(R.layout.m_library_swiper, container, false)
            }
        }
    }

    override fun onDestroy() {
        // The bag is disposed for good only here, while onDestroyView just clears it so a
        // recreated view can add new subscriptions.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        disposeBag.clear()
        // The listener is removed and the view references are dropped so nothing keeps the
        // destroyed view hierarchy reachable.
        viewPager?.removeOnPageChangeListener(toolbarAdjustingPageChangeListener)
        viewPager = null
        appBar = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        librarySwiperViewController?.onResume()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        // Only a change to visible does anything; hiding is ignored, and without a controller the
        // event is kept in the pending flag.
        if (isVisible) {
            librarySwiperViewController?.onSwiperDidAppear()
                ?: run { pendingOnTabDidBecomeVisible = true }
        }
    }

    /**
     * Falls back to AUTO when there is no profile or app config.
     */
    internal fun navigationMode() = userProfile?.appConfig?.navigationMode ?: NavigationMode.AUTO

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val hideNavBarOnScroll = userProfile?.appConfig?.hideHeaderOnScroll ?: false
        view.findViewById<ViewGroup>(R.id.library_top_bar)?.let { libraryTopBar ->
            enableHideBarOnScroll(libraryTopBar, hideNavBarOnScroll, scrollUpEnable = true)
        }

        // Only the buttons mode builds the button top bar, and its subscription goes into
        // disposeBag, so onDestroyView ends it.
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            manageMiniplayer(setupTopBarInView(
                view,
                topBarConfig = userProfile?.appConfig?.topBarConfig,
                buttons = frontSectionButtons(userProfile?.appConfig?.topBarConfig),
                titleMode = TopBarTitleMode.Logo(logoPosition = userProfile?.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT),
            )).disposeIn(disposeBag)
        }

        // Without an app config no controller is created, and a pending visibility event is not
        // replayed.
        userProfile?.appConfig?.let { config ->
            val viewPager = view.findViewById<ViewPager>(R.id.m_viewpager)!!

            librarySwiperViewController = createViewPagerViewController(
                config,
                viewPager,
                hideNavBarOnScroll
            )

            // Replays a visibility event that arrived before the controller existed, now that one
            // may have been built.
            if (pendingOnTabDidBecomeVisible) {
                onTabVisibilityChanged(true)
                pendingOnTabDidBecomeVisible = false
            }
        }
    }

    private fun createViewPagerViewController(
        config: AppConfig,
        viewPager: ViewPager,
        hideNavBarOnScroll: Boolean
    ): LibrarySwiperViewController? {
        // Any missing prerequisite returns null, which leaves the controller unset, so lifecycle
        // forwarding does nothing.
        val fragmentManager = CompatUtils.getCompatFragmentManager(this) ?: return null
        val context = context ?: return null
        val tabsArrayValue = tabs ?: return null
        val userProfileValue = userProfile ?: return null
        val rootView = view ?: return null

        // Without configured special tabs, three placeholder entries, each with a null value and
        // zero, are used.
        val specialTabsConfiguration =
            userProfileValue.appConfig?.specialTabsConfiguration
                ?: SpecialTabsConfiguration(
                    SpecialTabConfig(null, 0),
                    SpecialTabConfig(null, 0),
                    SpecialTabConfig(null, 0)
                )

        val productAccessMode = config.productAccessGroupDisplay

        val slidingTabs = rootView.findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val menuTabs = rootView.findViewById<MenuTabNavigator>(R.id.m_tabs_menu_drawer)
        val titleView = rootView.findViewById<ImageView>(R.id.m_app_logo)
        // The buttons mode always places the logo on the left and ignores the configured position.
        val logoPosition: AppLogoPosition = if (navigationMode() == NavigationMode.WITH_BUTTONS)
            AppLogoPosition.LEFT
        else
            userProfileValue.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT

        // The controller calls this with its page adapter, and each call builds a
        // TabNavigationController tied to this pager and to the tab, menu and logo views found
        // above.
        val tabNavigationControllerFactory =
            { libraryPageAdapter: LibraryPageAdapter ->
                LibraryPageScroller(viewPager, libraryPageAdapter)
                TabNavigationController(
                    context,
                    slidingTabs,
                    menuTabs,
                    titleView,
                    LibraryPageScroller(viewPager, libraryPageAdapter),
                    logoPosition,
                    appLogoProvider,
                    navigationMode()
                )
            }

        // Added here and removed in onDestroyView, so every scroll step reaches
        // adjustBottomToolbarMarginIfNeeded.
        viewPager.addOnPageChangeListener(toolbarAdjustingPageChangeListener)
        val lp = viewPager.layoutParams as? CoordinatorLayout.LayoutParams
        if (lp != null) {
            // Keeps each page's delete-items toolbar above the bottom of the dependency view.
            val dependencyCallback: ((View) -> Unit)? = if (hideNavBarOnScroll) { dependency ->
                viewPager.children.forEach { view ->
                    view.findViewById<View>(R.id.m_delete_items_toolbar)?.let { deleteItemsToolbar ->
                        deleteItemsToolbar.layoutParams =
                            (deleteItemsToolbar.layoutParams as? FrameLayout.LayoutParams)?.apply {
                                // For example, a dependency whose bottom edge is at 168 px gives
                                // each attached page's toolbar a 168 px bottom margin; pages
                                // attached later get theirs when a page scroll re-runs the
                                // behavior.
                                bottomMargin = dependency.bottom
                            }
                    }
                }
            } else {
                // With hide-on-scroll off, the behavior gets no block and toolbar margins are left
                // alone.
                null
            }

            lp.behavior = ConfigurableScrollingViewBehavior(
                context = context,
                viewToConfigure = viewPager,
                hideBarOnScrollBehaviorBlock = dependencyCallback
            )
        }
        // Setting the params again makes the pager pick up the changed behavior.
        viewPager.layoutParams = lp

        val appBar = rootView.findViewById<AppBarLayout>(R.id.appbar)
        // Kept so the page-change listener can reach the pager and app bar after this method
        // returns.
        this.viewPager = viewPager
        this.appBar = appBar

        // The app bar is required here, so a layout without R.id.appbar throws.
        return LibrarySwiperViewController(
            viewPager,
            appBar!!,
            localeContext,
            tabsArrayValue,
            arguments?.getString(TAB_GROUP_NAME_KEY).groupIdOrDefault(),
            userProfileValue,
            fragmentManager,
            context,
            productAccessMode,
            specialTabsConfiguration,
            tabNavigationControllerFactory
        )
    }

    /**
     * Only scrolling does anything here; selection and scroll-state changes are ignored.
     */
    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            adjustBottomToolbarMarginIfNeeded()
        }

        override fun onPageSelected(position: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Calls the pager's behavior as if the app bar had just changed, so pages swiped into view are
     * positioned as well; it does nothing once the view references are cleared or the pager is not
     * in a CoordinatorLayout with a behavior.
     */
    private fun adjustBottomToolbarMarginIfNeeded() {
        val viewPager = viewPager ?: return
        val lp = viewPager.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        val container = viewPager.parent as? CoordinatorLayout ?: return
        val appBar = appBar ?: return
        val behavior = lp.behavior ?: return
        behavior.onDependentViewChanged(container, viewPager, appBar)
    }
}
