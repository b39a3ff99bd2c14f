/*
 * Tests the settings page's manual offline download and delete. A RecordingServer serves article
 * p1 with one CSS asset and answers 404 to everything else. A fake feed provider lists p1 and p2
 * for one section. ManualNewsOfflinePrecacher finds that provider through its section lookup,
 * fetches each listed article through NewsNetworking, stores it with its assets in the NewsCache
 * and reports progress. SettingsNewsCache wraps the precacher and the cache: cache() starts the
 * download and delete() empties the cache. Each operation's course is shown on cachingStatus.
 */
package fi.selbenix.maggio.library.news.cache

import android.app.Application
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.bookshelflist.RecordingServer
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingConnectionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/** Manual offline download from the settings page: every article of each news tab's feed with its assets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsNewsCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The handler calls base(), and so the server field, only when a request arrives. That is
     * after the field has been assigned.
     */
    private val server: RecordingServer = RecordingServer { request ->
        when (request.path) {
            "/articles/p1" -> RecordingServer.Answer.json(
                """{"id":"0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a01","publisher_id":"p1","content_hash":"h1",
                |"content_html_document":"<p>one</p>","assets":[{"remote_url":"${base()}/style.css","local_name":"style.css"}]}""".trimMargin()
            )
            "/style.css" -> RecordingServer.Answer(200, "text/css", "p{}".toByteArray())
            else -> RecordingServer.Answer(404, "text/plain", ByteArray(0))
        }
    }
    /**
     * Shared by the fake provider, the precacher's section lookup and the list of sections.
     */
    private val sectionUrl = URL("http://127.0.0.1/front")
    /**
     * The cache lives in a database file in the app's cache directory.
     */
    private val newsCache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(File(app.cacheDir, "news-cache")))).apply { create() }
    private val networking = NewsNetworking(
        object : NewsNetworkingConnectionProvider {
            override fun openConnection(url: URL) = url.openConnection()
        },
        null, URL(base() + "/articles"), newsCache, { it },
    )

    /** The tab's feed as the feed provider hands it on after an update. */
    private val provider = object : NewsFeedProvider {
        override val url = sectionUrl.toString()
        override var feed: NewsFeed? = null
        override val feedUpdated = MutableSharedFlow<NewsFeed?>(replay = 1)
        override fun preload() {}
        override fun update() {
            feed = NewsFeedParser.parseNewsFeed(
                """{"articles":[
                |{"id":"0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a01","publisher_id":"p1","content_hash":"h1","list_layout_style":"big"},
                |{"id":"0b7c3a52-2f51-4c36-8a57-0d2b2f1d9a02","publisher_id":"p2","content_hash":"h2","list_layout_style":"big"}]}""".trimMargin()
            ).copy(url = url)
            feedUpdated.tryEmit(feed)
        }
    }
    /**
     * The lookup returns the fake provider only for sectionUrl and null for any other URL. The
     * last lambda gives the sections to cache.
     */
    private val precacher = ManualNewsOfflinePrecacher(app, newsCache, networking, { if (it == sectionUrl) provider else null }, { listOf(sectionUrl) })

    private fun base(): String = server.baseUrl()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun downloadKeepsEachArticleWithItsAssetsAndDeleteEmptiesTheCache() {
        val settings = SettingsNewsCache(newsCache, precacher)
        val statusRef = AtomicReference<SettingsNewsCache.CachingStatus>()
        // Collects on a background dispatcher. The AtomicReference carries the latest status to
        // the polling thread.
        val watcher = CoroutineScope(Dispatchers.Default).launch { settings.cachingStatus.collect { statusRef.set(it) } }

        settings.cache()
        // Waiting for IsCaching first keeps the next wait from passing on the initial Inactive.
        pumpUntil { statusRef.get() is SettingsNewsCache.CachingStatus.IsCaching }
        pumpUntil { statusRef.get() == SettingsNewsCache.CachingStatus.Inactive }

        runBlocking {
            assertTrue(newsCache.containsArticle(NewsArticleIdentification("p1", "h1")))
            // The article that the server doesn't have is counted as failed and skipped.
            assertFalse(newsCache.containsArticle(NewsArticleIdentification("p2", "h2")))
            assertEquals("p{}", String(newsCache.asset(URL(base() + "/style.css"))!!.data))
        }
        assertTrue(settings.cacheSize > 0)

        settings.delete()
        // Waits for both the status and the article, so the delete has finished and not just
        // begun.
        pumpUntil { statusRef.get() == SettingsNewsCache.CachingStatus.Inactive && runBlocking { newsCache.readArticle(NewsArticleIdentification("p1")) } == null }
        runBlocking { assertNull(newsCache.asset(URL(base() + "/style.css"))) }
        // The status flow never ends by itself, so the collector is cancelled.
        watcher.cancel()
    }

    @Test
    fun progressCountsCompletedAndFailedArticlesOfEachSection() {
        // Synchronized because reports are added on a Default thread while the test thread reads
        // them.
        val reports = Collections.synchronizedList(mutableListOf<ManualNewsOfflinePrecacher.CacheProgress>())
        val job = CoroutineScope(Dispatchers.Default).launch { precacher.cache().collect { reports.add(it) } }
        // Unlike the status flow, this flow completes once every section is done.
        pumpUntil { job.isCompleted }
        val last = reports.last()
        // Two listed articles: p1 completed and p2 failed with a 404.
        assertEquals(2, last.total)
        assertEquals(1, last.completed)
        assertEquals(1, last.failed)
        assertEquals(setOf(sectionUrl), last.updatedSections)
        // One report came before any article was counted, with total 0.
        assertNotNull(reports.firstOrNull { it.total == 0 })
    }
}
