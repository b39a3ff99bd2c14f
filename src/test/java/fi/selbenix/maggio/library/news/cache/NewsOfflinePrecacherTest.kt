/*
 * Tests the offline precacher and the daily vacuum against a StandInServer. The first test seeds
 * its own NewsCache with an article saved two days earlier under the front feed. It starts a
 * NewsOfflinePrecacher for every tab feed with one saved story, triggers the front feed's update
 * and polls until the saved story and its image are cached and the old article is gone. The second
 * test sets Provider.newsCache and runs vacuumNewsCache with different last-vacuum dates. tearDown
 * resets that process-wide value so later tests start without it.
 */
package fi.selbenix.maggio.library.news.cache

import android.os.Looper
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.setUpNews
import fi.selbenix.maggio.library.news.standInUserProfile
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File
import java.net.URL
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsOfflinePrecacherTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
        // The news cache is one per process and set once: later tests start without it again.
        val subject = SingleSubject.create<NewsCache>()
        // Both fields of ProviderSingleWrapper are swapped for a fresh empty subject through
        // reflection.
        listOf("singleSubject", "single").forEach {
            ProviderSingleWrapper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(Provider.newsCache, subject)
        }
    }

    /**
     * Polls done, idling the main looper and sleeping 20 ms between tries, and fails once the
     * deadline passes.
     */
    private fun waitUntil(seconds: Int, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            assertTrue("not done within $seconds s", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun `a section's update keeps its saved articles offline and expires what it no longer lists`() = runBlocking {
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        // The clock starts two days back, so the article saved below is more than a day old when
        // the sweep runs.
        var now = Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000)
        // Uses its own database file in the temporary folder, not the process-wide
        // Provider.newsCache.
        val cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(folder.newFile("news.db"))), clock = { now }).apply { create() }
        val front = profile.appConfig!!.tabConfigurations.first { it.newsFeedConfig != null }.newsFeedConfig!!
        val gone = NewsArticleIdentification("last-weeks-story", "h1")
        cache.keepArticleForOffline(gone, URL(front.url), "old".toByteArray())
        // Back to the real time before the precacher runs.
        now = Date()

        // As MaggioStandaloneApp.configureNewsNetworking starts it, the reader having saved one story.
        val urls = profile.appConfig!!.tabConfigurations.mapNotNull { it.newsFeedConfig?.url?.let(::URL) }
        // The last argument gives the reader's saved ids: only city-budget-2027.
        val precacher = NewsOfflinePrecacher(app, cache, urls, Provider.newsNetworking.value!!,
            NewsFeedsUpdatesObserver(profile, AndroidVersionUtils.legacyPreferences(app))) { setOf("city-budget-2027") }
        precacher.start()
        // The factory in the holder comes from setUpNews. This update is what sets the precacher
        // to work.
        NewsFeedProviderFactoryHolder.factory!!.getNewsFeedProvider(front).update()

        val image = URL(server.baseUrl() + "news/images/city-budget-2027.png")
        // Both the saved story, read without a hash, and its image must arrive.
        waitUntil(30) { runBlocking { cache.readArticle(NewsArticleIdentification("city-budget-2027")) != null && cache.asset(image) != null } }
        // The front feed no longer lists the old article, and it is older than a day, so it
        // expires.
        waitUntil(10) { runBlocking { !cache.containsArticle(gone) } }
        // An article the feed lists but the reader did not save is not kept.
        assertTrue(!cache.containsArticle(NewsArticleIdentification("harbour-bridge-opens")))
        precacher.stop()
    }

    @Test
    fun `the cache is vacuumed at most once a day`() {
        // Sets the process-wide cache that vacuumNewsCache uses; tearDown resets it.
        Provider.newsCache.set(NewsCache().apply { create() })
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        val hour = 3600 * 1000L

        // As MaggioStandaloneApp does on each move to the background: within a day of the last vacuum, none.
        val recent = Date(System.currentTimeMillis() - 23 * hour)
        // commit writes synchronously, so the date is stored before the call.
        preferences.edit().putDate("lastvacuumcachedate", recent).commit()
        vacuumNewsCache(preferences)
        // The stored date is unchanged because no vacuum ran within the day.
        assertEquals(recent, preferences.getDate("lastvacuumcachedate"))

        // A day later it vacuums and notes the time.
        preferences.edit().putDate("lastvacuumcachedate", Date(System.currentTimeMillis() - 25 * hour)).commit()
        vacuumNewsCache(preferences)
        // The stored date is now within the last hour, so the vacuum ran and recorded its time.
        assertTrue(preferences.getDate("lastvacuumcachedate")!!.time > System.currentTimeMillis() - hour)
        // Runs any work the vacuum posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
