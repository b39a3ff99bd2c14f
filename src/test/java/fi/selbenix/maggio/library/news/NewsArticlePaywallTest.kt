/*
 * Drives the news paywall end to end in Robolectric. The test sets up news against a StandInServer
 * and installs a NewsPaywall built from a one-free-article meter and an EntitlementsProvider. It
 * then opens two articles through NewsArticleOpener in a FragmentActivity. The first shows a meter
 * overlay; firing that overlay's ask-permission callback spends the free article, and the second
 * article then gets the purchase-flow view instead of its page. Each step waits with pumpUntil,
 * because views are added asynchronously. Provider.paywall is process-wide, so tearDown swaps its
 * subject for a fresh BehaviorSubject by reflection.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.ArticlePaywall
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.subjects.BehaviorSubject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsArticlePaywallTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }
    /**
     * One object serves as both the token and the purchased-products gateway. Both start null, so
     * the EntitlementsProvider is given no token and no purchases.
     */
    private val gateways = object : TokenGateway, PurchasedProductsGateway {
        override var token: String? = null
        override var purchasedProducts: InAppPurchaseDescriptions? = null
    }

    /** The stand-in's meter with one free article a period. */
    private val meter = """{"free_articles_per_period": 1, "show_full_paywall_when_all_articles_used": true, "display_config":
        {"meter_free_articles_text": {"zero": "No free articles left", "one": "%d free article left", "other": "%d free articles left"},
        "meter_get_access_text": "Subscribe"}}"""

    @After
    fun tearDown() {
        server.stop()
        // The paywall is one per process and cannot be unset: later tests get none again.
        ProviderCurrentValueWrapper::class.java.getDeclaredField("subject").apply { isAccessible = true }
            .set(Provider.paywall, BehaviorSubject.create<NewsPaywall>())
    }

    /**
     * Opens publisherId as a push-notification article and waits for the opener's callback. It
     * then returns the last NewsArticleFragment the fragment manager lists; the callback's true or
     * false is not checked here.
     */
    private fun FragmentActivity.openArticle(publisherId: String, profile: fi.selbenix.maggio.library.UserProfile): NewsArticleFragment {
        var opened: Boolean? = null
        NewsArticleOpener(PushNewsArticleProvider(profile.appConfig!!.tabConfigurations), profile, this, null)
            .openArticleId(publisherId, null, NavigationSource.PushNotification, false, false) { opened = it }
        // opened is null only until the callback runs, so this loop ends as soon as the opener
        // reports either way.
        pumpUntil { opened != null }
        return supportFragmentManager.fragments.filterIsInstance<NewsArticleFragment>().last()
    }

    @Test
    fun `a metered article opens under the meter while free articles remain, and the paywall stops articles once they are used`() {
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        AssetPackHtmlProvider.INSTANCE.configure(AssetPackHolder.getAssetPack()!!) { null }
        Provider.nativeRequestQueue.getOrSet { URLDownloadQueue("native", app) }
        // As MaggioStandaloneApp.configurePaywall makes it: the meter decides from the full article's terms.
        val entitlements = EntitlementsProvider(EntitlementsEndpoint.create(server.baseUrl() + "entitlements", null),
            UrlAsyncFactory(URLDownloadQueue("entitlements", app)), gateways, gateways, Gson(), EntitlementsAnalyticsDataStore(app, Gson())) { false }
        // The meter JSON is parsed with Gson into NewsPaywallMeterConfig. The paywall is published
        // on Provider.paywall, which tearDown resets.
        Provider.paywall.update(NewsPaywall.create(app, Gson().fromJson(meter, NewsPaywallMeterConfig::class.java), ArticlePaywall, entitlements))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The presenter gets the activity's content view and fragment manager, which is where
        // openArticle looks for the opened fragment.
        Provider.fragmentPresenter.update(activity, FragmentPresenter(android.R.id.content, activity.findViewById(android.R.id.content), activity.supportFragmentManager))

        // The metered article opens: its page loads under the pack's meter overlay, the strip counts the free article.
        val metered = activity.openArticle("city-budget-2027", profile)
        val overlays = metered.requireView().findViewById<FrameLayout>(R.id.m_overlay_container)
        // The overlay web view is added some time after the article opens, so the test pumps until
        // it exists before reading it.
        pumpUntil { overlays.findViewById<WebView>(R.id.m_paywall_overlay_web_view) != null }
        val overlay = overlays.findViewById<WebView>(R.id.m_paywall_overlay_web_view)
        pumpUntil { shadowOf(overlay).lastLoadDataWithBaseURL != null }
        // The overlay's HTML is loaded as data with a base URL, not by URL, so its content is read
        // from the shadow's lastLoadDataWithBaseURL.
        assertTrue(shadowOf(overlay).lastLoadDataWithBaseURL.data.contains("<title>Free articles</title>"))
        // With one free article a period and none used, the meter text takes its "one" form,
        // giving "1 free article left".
        assertTrue(texts(overlays).contains("1 free article left"))
        // The page's web view exists only once the pager lays out its page, so shownPage stays
        // null until then.
        pumpUntil { shownPage(metered)?.let { shadowOf(it).lastLoadedUrl } != null }
        assertTrue(shadowOf(shownPage(metered)).lastLoadedUrl.contains("/city-budget-2027/"))

        // The overlay's page asks for the free article: the meter spends it, the overlay goes, the strip shows none left.
        (overlay.tag as MraidWebViewWrapper).listener!!.contentInterceptedByClient("maggio-callback:///ask-permission")
        pumpUntil { overlays.findViewById<View>(R.id.m_paywall_overlay_web_view) == null }
        // Once the free article is spent, the strip switches to the meter's "zero" text.
        pumpUntil { texts(overlays).contains("No free articles left") }

        // The next metered article: the paywall's page covers it and its own page never loads.
        val stopped = activity.openArticle("ski-season-starts", profile)
        val cover = stopped.requireView().findViewById<FrameLayout>(R.id.m_overlay_container)
        // This waits for both the purchase-flow view and the page's web view, so the null URL
        // below is checked on a page that exists, not on one not yet laid out.
        pumpUntil { cover.findViewById<View>(R.id.m_purchase_flow_web_view) != null && shownPage(stopped) != null }
        // A null lastLoadedUrl means loadUrl was never called on the article's page.
        assertNull(shadowOf(shownPage(stopped)).lastLoadedUrl)
    }

    /** The web view of the shown page, once the pager has laid it out. */
    private fun shownPage(fragment: NewsArticleFragment): WebView? {
        // Each missing view or wrong type yields null rather than throwing, so pumpUntil can
        // simply try again.
        val pager = fragment.view?.findViewById<FrameLayout>(R.id.m_articles_swiperview_container)?.getChildAt(0) as? ViewPager2 ?: return null
        // ViewPager2's first child is its RecyclerView. The holder for the current item is absent
        // until layout, hence the safe calls.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView as? FrameLayout
        return page?.getChildAt(0) as? WebView
    }
}
