/*
 * Tests the saved articles service built over the bookshelf list API from the server's profile
 * config. The service helper wires ListAPI, its networking, parser and a file cache into a
 * ListAPIService for the saved-articles list. The first test drives it through SavedArticles as
 * the n3k layouts use it. The second test checks that saving with no token asks for login and
 * sends no request to the server.
 */
package fi.selbenix.maggio.library.news.savedarticles

import com.google.gson.Gson
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.SavedArticlesToggler
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.news.standInUserProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SavedArticlesServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The service as MaggioStandaloneApp.configureSavedArticlesService builds it, over the config's "saved-articles" list. */
    private fun service(token: String?): SavedArticlesService {
        // The list base URL and list ids come from the profile's bookshelf list config.
        val config = requireNotNull(standInUserProfile(app, server).appConfig?.bookshelfListConfig)
        val parser = ListAPIParser(Gson())
        // The token lambda lets ListAPI read the token passed to service(); null stands for a
        // signed-out reader.
        val networking = ListAPINetworking(ListAPI(config.baseUrl, Gson()) { token }, URLSingleFactory.make(URLDownloadQueue("appdata", app)), parser)
        val cache = ListAPICache(File(app.cacheDir, "saved-articles-cache"))
        // getValue throws if the config has no saved-articles list.
        return SavedArticlesService(ListAPIService(config.listIds.getValue("saved-articles"), 10, networking, parser, cache))
    }

    @Test
    fun `the save button saves an article on the reader's list and a second tap removes it`() {
        // The server issues the token for reader-1 with an empty list, and its list store is
        // checked by that reader id below.
        val service = service(server.tokens.issue("reader-1", emptyList()))
        // The layouts' saved state, as MaggioStandaloneApp hands it to the n3k driver.
        val saved = SavedArticles(service.articles, { service.update() }, SavedArticlesToggler(service))
        // Waiting for the /lists request lets the first list load finish before the first toggle.
        saved.savedIds()
        pumpUntil { server.requests().any { it.path == "/lists" } }

        saved.toggleSaved(SavedArticles.Toggle("city-budget-2027"))
        // Waits for the server-side list, not only the local state.
        pumpUntil { server.lists.itemIds("reader-1", "saved-articles").isNotEmpty() }
        assertEquals(setOf("city-budget-2027"), saved.savedIds())

        saved.toggleSaved(SavedArticles.Toggle("city-budget-2027"))
        // The second toggle of the same id removes it both on the server and in savedIds.
        pumpUntil { server.lists.itemIds("reader-1", "saved-articles").isEmpty() && saved.savedIds().isEmpty() }
    }

    @Test
    fun `saving without a signed-in reader asks for login and sends nothing`() {
        val service = service(null)
        var asked = 0
        // Counts login requests. A save with no token should raise exactly one.
        service.loginRequired.subscribe { asked++ }
        service.saveArticle("city-budget-2027")
        pumpUntil { asked == 1 }
        // No request whose path starts with /lists was made.
        assertTrue(server.requests().none { it.path.startsWith("/lists") })
    }
}
