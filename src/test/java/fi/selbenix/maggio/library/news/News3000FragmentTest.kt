/*
 * Runs the news feed fragment inside a plain FragmentActivity against a local feed server, with
 * the news providers set up as the app's start sets them. The first test follows a feed through
 * download, layout, a pull to refresh, and a tap that opens the article reader. The second gives
 * the feed an asset, so the purchase flow page replaces the list. Work finishes on the main
 * looper, so each step pumps it until the expected view or request appears.
 */
package fi.selbenix.maggio.library.news

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import fi.iki.elonen.NanoHTTPD
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import io.reactivex.Single
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class News3000FragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Started at construction on a free port and stopped after each test.
     */
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }
    /**
     * The front feed's URL on this server, also used as the config's URL.
     */
    private val feedUrl = server.baseUrl() + "news/feeds/front.json"

    @After
    fun tearDown() {
        server.stop()
    }

    /** The news parts as the app's start sets them up: asset pack, layout spec, styling, feed providers. */
    private fun setUpNews(config: NewsFeedClientConfiguration) {
        setUpLayouts()
        // The lookup returns the config only for its own URL, and null for any other.
        configureFeedProviders(RuntimeEnvironment.getApplication(), folder.newFolder("news"), { url -> config.takeIf { it.url == url } })
    }

    /**
     * Only requests for the front feed, so other downloads do not change the counts.
     */
    private fun feedRequests() = server.requests().filter { it.path == "/news/feeds/front.json" }

    @Test
    fun `the front section downloads its feed, lays it out, refreshes on a pull and opens a tapped article`() {
        val config = NewsFeedClientConfiguration(url = feedUrl)
        setUpNews(config)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = News3000Fragment.newInstance(0, config, null, "news", "front")
        // commitNow attaches the fragment at once, so its views can be found just below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val content = activity.findViewById<ViewGroup>(R.id.m_n3k_content_view)
        // Waits until the feed's first headline is laid out.
        pumpUntil { texts(content).contains("The new harbour bridge opens to traffic") }
        assertTrue(texts(content).containsAll(listOf("City council agrees next year's budget", "Storm warning for the coast tonight")))
        // The downloaded feed was cached under the news folder handed to the providers.
        assertTrue(File(folder.root, "news").walk().any { it.name == "feed_cache" })

        // A pull asks the server again; the answer (not modified) keeps the list.
        val before = feedRequests().size
        // The count was taken before the refresh, so the wait below sees the new request.
        requireNotNull(fragment.newsListController).onRefresh()
        pumpUntil { feedRequests().size > before }
        // The refresh request carries no bearer token.
        assertEquals(null, feedRequests().last().bearerToken())
        assertTrue(texts(content).contains("The new harbour bridge opens to traffic"))

        // A tap on the first story opens it in the article reader.
        Provider.fragmentPresenter.update(activity, FragmentPresenter(android.R.id.content, activity.findViewById(android.R.id.content), activity.supportFragmentManager))
        val row = content.getChildAt(0)
        // Centre of the first laid-out row.
        val (x, y) = (row.left + row.width / 2f) to (row.top + row.height / 2f)
        val time = SystemClock.uptimeMillis()
        content.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Same spot, 50 ms after the down event, so the pair reads as a tap.
        content.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        pumpUntil { activity.supportFragmentManager.fragments.any { it is NewsArticleFragment } }
        val opened = activity.supportFragmentManager.fragments.filterIsInstance<NewsArticleFragment>().single()
        // The tapped row is the first story.
        assertEquals("harbour-bridge-opens", opened.currentArticle()?.publisherId)
    }

    @Test
    fun `a feed with an asset shows the asset's purchase flow page in place of the list`() {
        // The offer feed names register.html as its asset.
        server.handle("/offer.json") { StandInServer.json(NanoHTTPD.Response.Status.OK, """{"section": {"name": "Offer"}, "asset": "register.html"}""") }
        val config = NewsFeedClientConfiguration(url = server.baseUrl() + "offer.json")
        setUpNews(config)
        // The asset pack must already be set at this point; !! fails the test otherwise.
        AssetPackHtmlProvider.INSTANCE.configure(AssetPackHolder.getAssetPack()!!) { null }
        Provider.nativeRequestQueue.getOrSet { URLDownloadQueue("native", RuntimeEnvironment.getApplication()) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // As LibraryActivity hands it out: the purchase-flow pages of the asset pack.
        Provider.purchaseFlowViewPresenterFactory.update(activity, PurchaseFlowViewPresenterFactory(null, AssetPackHtmlProvider.INSTANCE,
            activity.findViewById(android.R.id.content), null, null, Single.just("unknown"), null))
        val fragment = News3000Fragment.newInstance(0, config, null, "news", "offer")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val alternate = activity.findViewById<ViewGroup>(R.id.m_alternate_view_container)
        // Waits for the purchase flow web view to appear in the alternate container.
        pumpUntil { alternate.findViewById<WebView>(R.id.m_purchase_flow_web_view) != null }
        // The list's view is hidden while the page shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.m_n3k_content_view).visibility)
        // The web view loaded the asset the feed named.
        assertTrue(shadowOf(alternate.findViewById<WebView>(R.id.m_purchase_flow_web_view)).lastLoadedUrl.endsWith("/register.html"))
    }
}
