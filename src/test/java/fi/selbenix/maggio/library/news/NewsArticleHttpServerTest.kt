/*
 * Tests the local article HTTP server against a StandInServer and a temporary folder. Each test
 * calls startServer, which sets up news, writes an mraid script into the folder and starts a
 * NewsArticleHttpServer on the asset-pack path and that script, returning its port. The first test
 * registers an injection context before fetching the script, so the served script can carry it.
 * The second test checks how paths are resolved and the article error page. Every test must call
 * startServer, since tearDown reads the lateinit server.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsArticleHttpServerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Port 0 lets the StandInServer take any free port. It is started as the field is built, so
     * each test instance has its own running server.
     */
    private val standIn = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }
    private lateinit var server: NewsArticleHttpServer

    @After
    fun tearDown() {
        server.stop()
        standIn.stop()
    }

    private fun startServer(): Int {
        val app = RuntimeEnvironment.getApplication()
        val mraid = folder.newFile("mraid.js").apply { writeText("window.mraid = {};") }
        setUpNews(app, standInUserProfile(app, standIn), standIn, folder.newFolder("news"), mraid)
        // The last executor runs each task at once on the submitting thread, so work handed to it
        // is done before the submitting call returns.
        server = NewsArticleHttpServer(
            { "stubs/standin/data/assetpack" },
            { mraid },
            Executors.newSingleThreadScheduledExecutor(),
            Executor { it.run() },
        )
        server.start()
        return server.listeningPort
    }

    @Test
    fun `a purchase-flow page's mraid script carries the context registered under the page's uuid`() {
        val port = startServer()
        val context = PurchaseFlowViewPresenter.InjectionContextDefault(mapOf("origin" to "edition-download"))
        // The key is the uuid's string, the same one the URL below puts in its injectionContext
        // segment, so the server can find the context by it.
        InjectionContextProvider.contexts[context.uuid.toString()] = context

        val base = NewsArticleHttpUrlFactory.appAssets(port, "injectionContext-${context.uuid}/")
        val (status, script) = httpGet(base + "app-assets/mraid.js")

        assertEquals(200, status)
        assertTrue(script.contains("window.mraid = {};"))
        // Lines are trimmed before the prefix match; first throws if no line sets the injected
        // context, which fails the test.
        val line = script.lines().map { it.trim() }.first { it.startsWith("richie.injectedClientContext = ") }
        val injected = JSONObject(line.removePrefix("richie.injectedClientContext = "))
        assertEquals("edition-download", injected.getString("origin"))
        // The injected JSON also carries a richie_local_news_ids array, empty here.
        assertEquals(0, injected.getJSONArray("richie_local_news_ids").length())
    }

    @Test
    fun `pack files are served by path, nothing outside the pack, and a missing article is an error page`() {
        val port = startServer()

        val (status, policy) = httpGet(NewsArticleHttpUrlFactory.appAsset(port, "policy.html"))
        assertEquals(200, status)
        assertEquals(File("stubs/standin/data/assetpack/policy.html").readText(), policy)
        // ../v4/appconfig exists beside the pack, but is not served.
        assertEquals(404, httpGet("http://localhost:$port/app-assets/%2E%2E/v4/appconfig").first)
        // A path of a single segment is a bad request, not a missing file.
        assertEquals(400, httpGet("http://localhost:$port/only-one-part").first)

        // The article page itself answers 200 with a readable error when the article can't be had.
        val (articleStatus, page) = httpGet(NewsArticleHttpUrlFactory.articleAssets(port, "no-such-article", null))
        assertEquals(200, articleStatus)
        assertTrue(page.contains("Unable to load the article."))
    }
}
