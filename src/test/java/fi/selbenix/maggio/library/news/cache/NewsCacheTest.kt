/*
 * Tests NewsCache's offline keeping and expiry with a clock the test controls. Articles are kept
 * per section URL, and assets hang off an article. deleteOrphanedArticles removes an article once
 * no section lists it and, from the second test, once its save is more than a day old. Moving now
 * forward between calls is what makes each deletion decision.
 */
package fi.selbenix.maggio.library.news.cache

import android.app.Application
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsCacheTest {
    /**
     * Mutable and read through the clock lambda on each call, so assigning it moves the cache's
     * time.
     */
    private var now = Date(1_700_000_000_000)
    private val cache = NewsCache(clock = { now }).apply { create() }
    private val section = URL("http://127.0.0.1/feed")
    private val id = NewsArticleIdentification("p1", "h1")
    /**
     * The query parameter lets the test check the lookup that ignores query parameters.
     */
    private val image = URL("http://127.0.0.1/i.jpg?w=100")

    @Test
    fun offlineArticleAndAssetsStayWhileTheSectionKeepsThem() = runBlocking {
        cache.keepArticleForOffline(id, section, "article".toByteArray())
        cache.saveAsset(id, image, "image/jpeg", IntSize(100, 50), byteArrayOf(1, 2))

        assertArrayEquals("article".toByteArray(), cache.readArticle(id)!!.data)
        // Without a hash the latest stored version is read.
        assertEquals("h1", cache.readArticle(NewsArticleIdentification("p1"))!!.id.contentHash)
        assertTrue(cache.containsArticle(id))
        assertEquals(IntSize(100, 50), cache.asset(image)!!.size)
        // The lookup URL has no query, yet it finds the asset stored with ?w=100.
        assertEquals("image/jpeg", cache.largestAssetIgnoringQueryParameters(URL("http://127.0.0.1/i.jpg"))!!.contentType)

        // Long after its save, an article still in its section stays.
        now = Date(now.time + 10L * 24 * 3600 * 1000)
        // The section still lists the article, so the sweep keeps it despite its age.
        cache.unmarkOffline(section, listOf(id))
        cache.deleteOrphanedArticles()
        assertTrue(cache.containsArticle(id))

        // Once the section no longer lists it, the article and its asset go.
        cache.unmarkOffline(section, emptyList())
        cache.deleteOrphanedArticles()
        assertFalse(cache.containsArticle(id))
        assertNull(cache.asset(image))
    }

    @Test
    fun unsavedArticleIsKeptForADayAndSectionsThatAreGoneReleaseTheirArticles() = runBlocking {
        cache.keepArticleForOffline(id, section, "article".toByteArray())
        // Only another section is known, so the reference from this section is dropped. The
        // article stays because it was saved less than a day ago.
        cache.deleteUnknownSectionReferences(listOf(URL("http://127.0.0.1/other")))
        cache.deleteOrphanedArticles()
        assertTrue(cache.containsArticle(id))

        // Two days on, the same unreferenced article is swept.
        now = Date(now.time + 2L * 24 * 3600 * 1000)
        cache.deleteOrphanedArticles()
        assertFalse(cache.containsArticle(id))
    }
}
