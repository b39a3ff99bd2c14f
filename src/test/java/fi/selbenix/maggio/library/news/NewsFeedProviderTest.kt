/*
 * Tests the news feed provider as configureFeedProviders builds it, against a StandInServer
 * serving the data under stubs/standin/data. Each test builds a factory with the private factory
 * helper, gets a provider for one NewsFeedClientConfiguration and drives it with nextFeed.
 * nextFeed registers a listener, triggers an update and pumps until the first post arrives. The
 * server starts while the test instance is built and stops after each test. The gateways object
 * gives the EntitlementsProvider both its token and its purchased products, so setting its token
 * before building the provider decides what the feed request and the entitlements see.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProviderTest
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsFeedProviderTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server, built with port 0, and tearDown stops it. Every
     * URL below is taken from this server's baseUrl.
     */
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }
    /**
     * Plain concatenation, so baseUrl must end with a slash; feedRequests matches the same path.
     */
    private val feedUrl = server.baseUrl() + "news/feeds/front.json"
    /**
     * Lazy because TemporaryFolder only creates its root once the rule runs. Calling newFolder
     * from a plain field initializer would happen before that.
     */
    private val newsDir by lazy { folder.newFolder("news") }
    /**
     * One object implements both gateway interfaces and is passed twice to the
     * EntitlementsProvider. Tests mutate token directly before building the provider.
     */
    private val gateways = object : TokenGateway, PurchasedProductsGateway {
        override var token: String? = null
        override var purchasedProducts: InAppPurchaseDescriptions? = null
    }

    /** The feed filter function of the news config: metered articles out, the identifier as the section name. */
    private val filter = """
        function filter(identifier, feed, context) {
            feed.articles = feed.articles.filter(function (article) { return article.metered_paywall_access !== 'metered'; });
            feed.section.name = identifier;
            return feed;
        }
    """.trimIndent()

    @After
    fun tearDown() {
        server.stop()
    }

    /** The factory as the app's start configures it (MaggioStandaloneApp.configureNewsFeedProviderHolder). */
    private fun factory(config: NewsFeedClientConfiguration, transformer: FeedTransformer?): NewsFeedProviderFactory =
        configureFeedProviders(app, newsDir, { url -> config.takeIf { it.url == url } }, transformer, EntitlementsProvider(
            EntitlementsEndpoint.create(server.baseUrl() + "entitlements", null),
            UrlAsyncFactory(URLDownloadQueue("entitlements", app)), gateways, gateways, Gson(), EntitlementsAnalyticsDataStore(app, Gson()),
        ) { false })

    /**
     * Only requests for the front feed count, so entitlements calls to the same server don't
     * change the totals asserted below.
     */
    private fun feedRequests() = server.requests().filter { it.path == "/news/feeds/front.json" }

    /**
     * Returns the first value posted after the listener is added. A null post counts too, so a
     * failed update returns null instead of pumping forever.
     */
    private fun NewsFeedProviderImpl.nextFeed(trigger: NewsFeedProviderImpl.() -> Unit): NewsFeed? {
        val feeds = mutableListOf<NewsFeed?>()
        addListener { _, feed -> feeds.add(feed) }
        trigger()
        pumpUntil { feeds.isNotEmpty() }
        return feeds.first()
    }

    @Test
    fun `an auth section's feed comes with the user's token, filtered by the feed function, and is cached`() {
        // A JWT carrying a premium entitlement, built by the entitlements test's helper. The
        // provider should send it as the bearer token.
        gateways.token = EntitlementsProviderTest.jwt("{\"sub\":\"user-1\",\"entitlements\":[\"premium\"]}")
        val config = NewsFeedClientConfiguration(url = feedUrl, sendAuthorizationHeader = true)
        // FeedTransformer wraps the JavaScript filter above, so the downloaded feed passes through
        // it before listeners see it.
        val provider = factory(config, FeedTransformer(filter)).getNewsFeedProvider(config)

        val feed = requireNotNull(provider.nextFeed { update() })

        // single() also fails if the feed was fetched more than once.
        assertEquals(gateways.token, feedRequests().single().bearerToken())
        val ids = feed.articles.orEmpty().map { it.publisherId }
        assertTrue(ids.contains("harbour-bridge-opens"))
        // city-budget-2027 is the article the filter drops as metered. The second test, which has
        // no transformer, finds it in the feed.
        assertTrue(!ids.contains("city-budget-2027"))
        // The filter copies its identifier into the section name, and this shows the identifier is
        // the feed URL.
        assertEquals(feedUrl, feed.section?.name)
        // The file on disk holds the transformed feed, not the raw download.
        val transformed = File(requireNotNull(feed.contentFilePath)).readText()
        assertTrue(transformed.contains("harbour-bridge-opens") && !transformed.contains("city-budget-2027"))
        // The cache is written somewhere under newsDir, in a file or folder named feed_cache.
        assertTrue(newsDir.walk().any { it.name == "feed_cache" })
    }

    @Test
    fun `a section without the header sends no token, and the cached feed stands in when the server is gone`() {
        // The token is set, but the header flag keeps its default here, so the request must carry
        // no bearer token.
        gateways.token = EntitlementsProviderTest.jwt("{\"sub\":\"user-1\"}")
        val config = NewsFeedClientConfiguration(url = feedUrl)
        val first = requireNotNull(factory(config, null).getNewsFeedProvider(config).nextFeed { update() })
        assertEquals(null, feedRequests().single().bearerToken())
        // Without a transformer, the metered article that the first test filters out stays in the
        // feed.
        assertTrue(first.articles.orEmpty().any { it.publisherId == "city-budget-2027" })

        // After a restart the cache (stored with its etag) is posted first; a failed download keeps it.
        server.stop()
        // A second factory over the same newsDir acts as an app restart, with the server already
        // stopped.
        val restarted = factory(config, null).getNewsFeedProvider(config)
        // Waits for the cached feed to be posted first, so the listener in nextFeed hears the
        // outcome of the failed download rather than the cache post.
        pumpUntil { restarted.feed != null }
        val afterFailure = requireNotNull(restarted.nextFeed { update() })
        // Same publisher ids in the same order: the failed download left the cached feed in place.
        assertEquals(first.articles.orEmpty().map { it.publisherId }, afterFailure.articles.orEmpty().map { it.publisherId })
    }

    @Test
    fun `a feed whose merge cannot start still reports after its download`() {
        val config = NewsFeedClientConfiguration(url = feedUrl)
        // The merge caller is an error Single, so the merge can never start. The download still
        // has to happen and be reported.
        val provider = factory(config, null).getNewsFeedProvider(feedUrl, Single.error<MergeCaller>(IllegalStateException("no asset pack")))

        // With nothing cached, the listeners hear of the failed merge with no feed.
        assertNull(provider.nextFeed { update() })
        // The download ran once even though the merge failed.
        assertEquals(1, feedRequests().size)
    }
}
