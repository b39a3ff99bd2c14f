/*
 * Backs a ViewPager with one fragment per TabConfiguration. setTabConfigurations swaps in the new
 * array and the special-tab settings, notifies the pager, and then tells Callbacks whether the
 * identifier list changed. The pager calls getItem to build pages, and instantiateItem and
 * destroyItem record which fragment sits at which position and which identifier it was built for.
 * After each notify, getItemPosition uses those records, or TabConfigEquality, to decide which
 * pages survive. Titles and pinning come from the special-tab settings for the three reserved
 * identifiers and from the tab configuration otherwise, and tabTitleProvider exposes them to the
 * tab bar.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider

/**
 * The pages of one section swiper, one per tab configuration, in the given order:
 * `_settings_` the settings page, `_downloads_` and `_bookmarks_` the downloaded issues and the
 * issue bookmarks, a `url_content` tab a web page, a springboard tab the springboard, a tab with
 * main product tags the latest issues, a tab with product tags the product's issues (the Editions
 * SDK's pages when it is enabled, the library's own otherwise) and a news tab its news feed.
 *
 * When the tabs change, a page stays only while the configuration at its position still matches
 * it; the others are made again. Callbacks hear of each change, with reset when the tab
 * identifiers themselves changed.
 */
class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fragmentManager: FragmentManager,
    private val context: Context,
    private val productAccessGroupDisplay: ProductAccessGroupDisplay?,
    private val callbacks: Callbacks,
    private val groupName: String,
    private val editionsSdkEnabled: Boolean,
) : @Suppress("DEPRECATION") FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Called after every setTabConfigurations call. reset is true only when a non-empty previous
     * identifier list differs from the new one, whether in content or in order.
     */
    interface Callbacks {
        fun onPagesChanged(reset: Boolean)
    }

    private var tabConfigurations: Array<TabConfiguration> = emptyArray()
    /**
     * Null until the first setTabConfigurations call. While it is null, specialTabConfig returns
     * null for every identifier, so even the reserved tabs take their title and pinning from the
     * tab configuration.
     */
    private var specialTabsConfiguration: SpecialTabsConfiguration? = null

    /** The pages made so far, by position, and the identifier each one was made for. */
    private val fragments = mutableMapOf<Int, Fragment>()
    /**
     * Fragment equality is identity, so entries belong to single instances; destroyItem removes
     * them.
     */
    private val fragmentIdentifiers = mutableMapOf<Fragment, String>()

    /**
     * It reads tabConfigurations on every call, so it follows setTabConfigurations without being
     * rebuilt.
     */
    val tabTitleProvider: TabTitleProvider = object : TabTitleProvider {
        override fun getCount(): Int = tabConfigurations.size

        override fun getTitle(position: Int): CharSequence = getPageTitle(position) ?: ""

        // Special-tab pinning overrides the tab's own. Any value other than left or right,
        // including an unset one, lands in the center group.
        override fun getTabGroup(position: Int): TabGroup =
            when (pinning(tabConfigurations[position])) {
                TabConfiguration.PINNING_LEFT -> TabGroup.TAB_GROUP_LEFT
                TabConfiguration.PINNING_RIGHT -> TabGroup.TAB_GROUP_RIGHT
                else -> TabGroup.TAB_GROUP_CENTER
            }

        override fun getTitleView(position: Int): View? = null
    }

    fun setTabConfigurations(
        tabConfigurations: Array<TabConfiguration>,
        specialTabsConfiguration: SpecialTabsConfiguration
    ) {
        // Captured before the swap, so the reset check can compare the old identifiers with the
        // new ones.
        val previousIdentifiers = this.tabConfigurations.map { it.identifier }
        this.tabConfigurations = tabConfigurations
        this.specialTabsConfiguration = specialTabsConfiguration
        // This makes the pager run getItemPosition for every live page against the new array, so
        // the array must be assigned before this call.
        notifyDataSetChanged()
        // The first tabs of a swiper are no change of tabs: its saved page stays.
        val reset = previousIdentifiers.isNotEmpty() && previousIdentifiers != tabConfigurations.map { it.identifier }
        // Called after the pager has been notified. For example, old [a,b] and new [a,c] give
        // reset true, while old [] and new [a] give false.
        callbacks.onPagesChanged(reset)
    }

    override fun getCount(): Int = tabConfigurations.size

    /**
     * Reserved identifiers with special settings use the special title first, then a localized
     * default. The inner else can only be the bookmarks identifier, because specialTabConfig is
     * non-null only for the three reserved ones. All other tabs use title, then name.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        val tabConfiguration = tabConfigurations.getOrNull(position) ?: return null
        val specialTabConfig = specialTabConfig(tabConfiguration.identifier)
        return when {
            specialTabConfig != null -> specialTabConfig.title ?: when (tabConfiguration.identifier) {
                SETTINGS -> localeContext.getString(R.string.ui_tab_title_settings)
                DOWNLOADS -> localeContext.getString(R.string.ui_tab_title_downloads)
                else -> localeContext.getString(R.string.ui_tab_title_bookmarks)
            }
            else -> tabConfiguration.title ?: tabConfiguration.name
        }
    }

    /**
     * The checks run in order: a reserved identifier beats a content URL, a content URL beats a
     * springboard, a springboard beats main product tags, and main product tags beat product tags.
     * For example, a tab with both mainProductTags and productTags gets the latest-issues page.
     */
    override fun getItem(position: Int): Fragment {
        // The getters, not the fields of the same names: they also read product_tag and
        // springboard_tabs.
        val tabConfiguration = tabConfigurations[position]
        val mainProductTags = tabConfiguration.mainProductTags
        val productTags = tabConfiguration.getProductTags()
        val springboardConfig = tabConfiguration.getSpringboardConfig()
        return when {
            tabConfiguration.identifier == SETTINGS -> SettingsPageFragment.newInstance()
            tabConfiguration.identifier == DOWNLOADS ->
                if (editionsSdkEnabled) DownloadedEditionsFragment() else DownloadedIssuesFragment()
            tabConfiguration.identifier == BOOKMARKS -> EditionBookmarksFragment()
            tabConfiguration.contentUrl != null -> WebFragment.createWebFragment(
                tabConfiguration.contentUrl,
                position,
                NavigationSource.SectionFront(tabConfiguration.name),
                null,
                tabConfiguration.urlContentTokenFragmentKey
            )
            springboardConfig != null -> {
                // Missing springboard product tags give an empty tab list rather than null.
                val springboardTabs = springboardTabs(springboardConfig.productTags ?: emptyList())
                if (editionsSdkEnabled) {
                    EditionsSpringboardFragment.newInstance(springboardConfig, springboardTabs, position, null)
                } else {
                    SpringboardFragment.newInstance(
                        springboardConfig,
                        springboardTabs,
                        position,
                        tabConfiguration.editorialPicksConfiguration,
                        productAccessGroupDisplay
                    )
                }
            }
            mainProductTags != null -> if (editionsSdkEnabled) {
                LatestEditionsFragment.newInstance(
                    LatestEditionsFragmentConfig(
                        mainProductTags.toList(),
                        tabConfiguration.secondaryProductTags?.toList(),
                        tabConfiguration.publishDateAdditionalSecondaryProductTags?.toList(),
                        tabConfiguration.publishDateTimezone
                    ),
                    position
                )
            } else {
                LatestIssuesFragment.newInstance(
                    mainProductTags,
                    tabConfiguration.secondaryProductTags,
                    tabConfiguration.organizationTag,
                    tabConfiguration.publishDateAdditionalSecondaryProductTags,
                    tabConfiguration.publishDateTimezone,
                    position
                )
            }
            productTags != null -> if (editionsSdkEnabled) {
                EditionsProductFragment.newInstance(productTags, position)
            } else {
                ProductsFragment.newInstance(productTags, tabConfiguration.organizationTag, position)
            }
            // The ad slot is read from the stored user profile each time a page is built. It is
            // null when there is no profile or no news config.
            tabConfiguration.newsFeedConfig != null -> News3000Fragment.newInstance(
                position,
                tabConfiguration.newsFeedConfig,
                UserProfile.newInstance(context)?.appConfig?.newsConfig?.feedConfig?.adSlotIdentifier,
                groupName,
                tabConfiguration.identifier
            )
            // A tab that names no content shows an empty page.
            else -> Fragment()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super may return a fragment it already holds for this position, so both maps are
        // refreshed on every call.
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        // A position past the array records no identifier, so that page later compares unequal in
        // getItemPosition and is dropped.
        tabConfigurations.getOrNull(position)?.let { fragmentIdentifiers[fragment] = it.identifier }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The slot is cleared only if it still holds this same fragment, because after a tab
        // change a new page may already own the position.
        if (fragments[position] === item) {
            fragments.remove(position)
        }
        fragmentIdentifiers.remove(item)
        super.destroyItem(container, position, item)
    }

    /**
     * A page keeps its position while the tab there is still the one it shows: a page that knows
     * its position compares itself with the configuration there, the others compare the
     * identifier they were made for.
     */
    override fun getItemPosition(item: Any): Int {
        val fragment = item as? Fragment ?: return POSITION_NONE
        val position = if (fragment is TabConfigEquality) {
            fragment.position
        } else {
            // A page without TabConfigEquality is found by identity in the position map. A page no
            // longer recorded there is dropped.
            fragments.entries.firstOrNull { it.value === fragment }?.key ?: return POSITION_NONE
        }
        val tabConfiguration = tabConfigurations.getOrNull(position)
        // Example: tabs [a,b] become [b]. The page recorded at 0 for a is compared with b and
        // dropped, and the page at 1 finds no configuration and is dropped too.
        val unchanged = when {
            tabConfiguration == null -> false
            fragment is TabConfigEquality -> fragment.matches(tabConfiguration)
            else -> fragmentIdentifiers[fragment] == tabConfiguration.identifier
        }
        if (!unchanged) {
            // Frees the slot, so getFragmentAt returns null until the pager builds the
            // replacement.
            if (fragments[position] === fragment) {
                fragments.remove(position)
            }
            return POSITION_NONE
        }
        return POSITION_UNCHANGED
    }

    /** The position of the tab with this identifier, or POSITION_NONE. */
    fun getItemPosition(tabId: String): Int {
        val position = tabConfigurations.indexOfFirst { it.identifier == tabId }
        return if (position < 0) POSITION_NONE else position
    }

    /** The page made for the position, or null while it has not been made. */
    fun getFragmentAt(position: Int): Fragment? = fragments[position]

    private fun specialTabConfig(identifier: String): SpecialTabConfig? {
        val specialTabs = specialTabsConfiguration ?: return null
        return when (identifier) {
            SETTINGS -> specialTabs.settings
            DOWNLOADS -> specialTabs.downloads
            BOOKMARKS -> specialTabs.bookmarks
            else -> null
        }
    }

    private fun pinning(tabConfiguration: TabConfiguration): Int =
        specialTabConfig(tabConfiguration.identifier)?.pinning ?: tabConfiguration.getPinning()

    /**
     * The springboard's tabs with their product tags, looked up among all the configured tabs;
     * a tab without product tags is left out.
     */
    private fun springboardTabs(tabIds: List<String>): List<SpringboardTab> {
        // The full tab list from the stored app config is preferred, so a springboard can point at
        // tabs outside this swiper. Without a profile or config, this swiper's tabs are used
        // instead.
        val allTabs = UserProfile.newInstance(context)?.appConfig?.tabConfigurations ?: tabConfigurations
        // The result follows the order of tabIds, with unknown ids skipped. Example: for ids [x,y]
        // where only y is configured, with product tags [p], the result is one
        // SpringboardTab(y,[p]). Product tags are preferred over main product tags.
        return tabIds.mapNotNull { tabId ->
            val tab = allTabs.firstOrNull { it.identifier == tabId } ?: return@mapNotNull null
            val tags = tab.getProductTags() ?: tab.mainProductTags ?: return@mapNotNull null
            SpringboardTab(tabId, tags)
        }
    }

    private companion object {
        /**
         * Reserved tab identifiers. They select the built-in pages in getItem and the special
         * settings.
         */
        const val SETTINGS = "_settings_"
        const val DOWNLOADS = "_downloads_"
        const val BOOKMARKS = "_bookmarks_"
    }
}
