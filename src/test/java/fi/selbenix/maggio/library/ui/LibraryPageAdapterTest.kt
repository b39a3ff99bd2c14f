/*
 * Builds a LibraryPageAdapter on a Robolectric FragmentActivity and observes it through getItem,
 * getItemPosition, tabTitleProvider and the onPagesChanged callback. Each test makes its own
 * adapter, and only the last one asserts on the recorded reset flags. The shared tab array has one
 * tab per page kind, in the order settings, downloads, bookmarks, web, springboard, latest issues,
 * product and news, so page types can be checked by index.
 */
package fi.selbenix.maggio.library.ui

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The section swiper's pages: each tab configuration gets the page that it names (the Editions
 * SDK's pages when the SDK is on), special tabs get their titles and pinning, and a change of the
 * tab identifiers resets the swiper while its first tabs do not, and a latest issues page stays only
 * while its tab names the same products.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryPageAdapterTest {
    /**
     * Filled in call order by the callback in adapter(); JUnit makes a new instance per test, so
     * each test starts with an empty list.
     */
    private val resets = mutableListOf<Boolean>()

    /**
     * The flag chooses which page classes getItem returns, as the first test compares.
     */
    private fun adapter(editionsSdkEnabled: Boolean): LibraryPageAdapter {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The app start configures the holder; the pages read it when they are made.
        LocaleContextHolder.configure(activity, Locale.ENGLISH)
        return LibraryPageAdapter(
            LocaleContext(activity, Locale.ENGLISH),
            activity.supportFragmentManager,
            activity,
            null,
            object : LibraryPageAdapter.Callbacks {
                override fun onPagesChanged(reset: Boolean) {
                    resets.add(reset)
                }
            },
            "News",
            editionsSdkEnabled
        )
    }

    /**
     * The name equals the identifier, so an ordinary tab's title is its identifier, which the
     * titles test expects for "web".
     */
    private fun tab(identifier: String, setUp: TabConfiguration.() -> Unit = {}) =
        TabConfiguration().apply {
            setIdentifier(identifier)
            name = identifier
            setUp()
        }

    /**
     * The first three identifiers match the settings, downloads and bookmarks entries of
     * specialTabs, as the asserted titles and pinning show.
     */
    private val tabs = arrayOf(
        tab("_settings_"),
        tab("_downloads_"),
        tab("_bookmarks_"),
        tab("web") { contentUrl = "http://127.0.0.1:8765/web" },
        tab("board") { springboardTabs = arrayOf("paper") },
        tab("latest") { mainProductTags = arrayOf("paper") },
        tab("paper") { productTag = "paper" },
        tab("front") { newsFeedConfig = NewsFeedClientConfiguration("http://127.0.0.1:8765/news/feeds/front.json") },
    )

    /**
     * Bookmarks and settings have no title of their own and get "Bookmarks" and "Settings";
     * downloads uses "Offline". RIGHT and LEFT pinning put their tabs in the right and left
     * groups.
     */
    private val specialTabs = SpecialTabsConfiguration(
        bookmarks = SpecialTabConfig(null, TabConfiguration.PINNING_NONE),
        downloads = SpecialTabConfig("Offline", TabConfiguration.PINNING_LEFT),
        settings = SpecialTabConfig(null, TabConfiguration.PINNING_RIGHT),
    )

    @Test
    fun eachTabGetsThePageItsConfigurationNames() {
        val legacy = adapter(editionsSdkEnabled = false).apply { setTabConfigurations(tabs, specialTabs) }
        assertEquals(
            listOf(
                SettingsPageFragment::class, DownloadedIssuesFragment::class, EditionBookmarksFragment::class,
                WebFragment::class, SpringboardFragment::class, LatestIssuesFragment::class,
                ProductsFragment::class, News3000Fragment::class,
            ),
            tabs.indices.map { legacy.getItem(it)::class }
        )

        // Only the four kinds with an Editions SDK page are checked: downloads, springboard,
        // latest and product at indices 1, 4, 5 and 6.
        val editions = adapter(editionsSdkEnabled = true).apply { setTabConfigurations(tabs, specialTabs) }
        assertEquals(
            listOf(DownloadedEditionsFragment::class, EditionsSpringboardFragment::class, LatestEditionsFragment::class, EditionsProductFragment::class),
            listOf(1, 4, 5, 6).map { editions.getItem(it)::class }
        )
    }

    @Test
    fun specialTabsTakeTheirConfiguredOrDefaultTitlesAndPinning() {
        val adapter = adapter(editionsSdkEnabled = false).apply { setTabConfigurations(tabs, specialTabs) }
        val titles = adapter.tabTitleProvider

        assertEquals(tabs.size, titles.count)
        assertEquals("Settings", titles.getTitle(0).toString())
        assertEquals("Offline", titles.getTitle(1).toString())
        assertEquals("Bookmarks", titles.getTitle(2).toString())
        assertEquals("web", titles.getTitle(3).toString())
        assertEquals(TabGroup.TAB_GROUP_RIGHT, titles.getTabGroup(0))
        assertEquals(TabGroup.TAB_GROUP_LEFT, titles.getTabGroup(1))
        // Index 7 is the news tab, which has no pinning, so it falls in the center group.
        assertEquals(TabGroup.TAB_GROUP_CENTER, titles.getTabGroup(7))
    }

    @Test
    fun aLatestIssuesPageIsKeptOnlyWhileItsTabNamesTheSameProducts() {
        // The arrays differ only in secondary product tags, so the page must go even though the
        // identifier and main tags match.
        val latest = arrayOf(tab("latest") { mainProductTags = arrayOf("paper"); secondaryProductTags = arrayOf("weekly") })
        val otherProducts = arrayOf(tab("latest") { mainProductTags = arrayOf("paper"); secondaryProductTags = arrayOf("sunday") })
        val adapter = adapter(editionsSdkEnabled = false).apply { setTabConfigurations(latest, specialTabs) }
        val page = adapter.getItem(0)

        // Cloning an array copies only the references, so the same tab objects come back and the
        // page is kept.
        adapter.setTabConfigurations(latest.clone(), specialTabs)
        val kept = adapter.getItemPosition(page)
        adapter.setTabConfigurations(otherProducts, specialTabs)

        // POSITION_UNCHANGED keeps the page in the ViewPager; POSITION_NONE makes it remove and
        // rebuild the page.
        assertEquals(listOf(PagerAdapter.POSITION_UNCHANGED, PagerAdapter.POSITION_NONE), listOf(kept, adapter.getItemPosition(page)))
    }

    @Test
    fun changedTabIdentifiersResetTheSwiperAndMoveTheirPositions() {
        val adapter = adapter(editionsSdkEnabled = false)

        adapter.setTabConfigurations(tabs, specialTabs)
        adapter.setTabConfigurations(tabs.clone(), specialTabs)
        adapter.setTabConfigurations(tabs.filter { it.identifier != "web" }.toTypedArray(), specialTabs)

        assertEquals(listOf(false, false, true), resets)
        // getItemPosition also takes an identifier: without "web", "board" moves from index 4 to
        // 3, and "web" gets POSITION_NONE.
        assertEquals(3, adapter.getItemPosition("board"))
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition("web"))
    }
}
