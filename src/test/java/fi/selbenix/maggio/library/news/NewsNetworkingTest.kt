/*
 * Tests NewsNetworking's single article lookups against a RecordingServer that answers only
 * /articles/p1 and returns 404 for everything else. The steps share one NewsCache and one server
 * request log, so their order matters. The offline hit is checked while the log is still empty.
 * The network fetch adds one request, the HTML read must reuse it, and the missing article
 * exercises both the null and the HttpError results.
 */
package fi.selbenix.maggio.library.news

import android.app.Application
import fi.selbenix.maggio.library.bookshelflist.RecordingServer
import fi.selbenix.maggio.library.news.cache.NewsCache
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

/** A single article by publisher id and content hash: the offline cache first, then the articles address. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsNetworkingTest {
    /**
     * Builds the article JSON by string template. The html is inserted unescaped, so it must
     * contain no double quotes.
     */
    private fun article(pid: String, html: String) =
        """{"id":"0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a01","publisher_id":"$pid","title":"T $pid","content_html_document":"$html"}"""

    private val server: RecordingServer = RecordingServer { request ->
        if (request.path == "/articles/p1") RecordingServer.Answer.json(article("p1", "<p>net</p>"))
        else RecordingServer.Answer(404, "text/plain", ByteArray(0))
    }
    /**
     * create() runs before the cache is handed to NewsNetworking and before any read or write.
     */
    private val newsCache = NewsCache().apply { create() }
    /**
     * The articles base URL has no trailing slash; the lookups add the publisher id, as
     * /articles/p1 shows.
     */
    private val networking = NewsNetworking(
        object : NewsNetworkingConnectionProvider {
            override fun openConnection(url: URL) = url.openConnection()
        },
        null, URL(server.baseUrl() + "/articles"), newsCache, { it },
    )

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun articleIsReadFromTheOfflineCacheBeforeTheNetwork() {
        runBlocking {
            // Keeps p2 under content hash h2 for a section URL. The server never answers p2, so
            // only the cache can supply it.
            newsCache.keepArticleForOffline(NewsArticleIdentification("p2", "h2"), URL("http://127.0.0.1/front"),
                article("p2", "<p>cached</p>").toByteArray())
        }
        val cached = networking.fetchArticle("p2", "h2")!!
        assertEquals("T p2", cached.article.title)
        // An empty log proves the p2 fetch came from the cache.
        assertTrue(server.requests.isEmpty())

        val fetched = networking.fetchArticle("p1", "h1")!!
        assertEquals("<p>net</p>", fetched.article.contentHTMLDocument)
        // rawValues keeps the original JSON keys, such as publisher_id.
        assertEquals("p1", fetched.article.rawValues!!["publisher_id"])
        // The page's HTML comes from the memory cache of the fetch just made.
        val html = networking.fetchArticleHtml("p1", "h1") as NewsNetworkingResult.Ok
        assertEquals("<p>net</p>", html.content.readBytes().toString(Charsets.UTF_8))
        // Still one request: the HTML read above made no second request.
        assertEquals(1, server.requests.size)

        // A 404 gives null from fetchArticle but an HttpError with the status from
        // fetchArticleHtml.
        assertNull(networking.fetchArticle("p3", null))
        assertEquals(NewsNetworkingResult.HttpError(404), networking.fetchArticleHtml("p3", "h3"))
    }
}
