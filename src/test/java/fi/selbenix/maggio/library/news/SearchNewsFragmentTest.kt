/*
 * Tests the search tab end to end. The search URL template comes from the profile's tab group
 * named Search and is given to SearchNewsFragment. Submitting a query in the fragment's SearchView
 * makes it fetch /news/search with the text and list the results in its content view. The test
 * checks a matching article appears, a non-matching one does not, and the last search request
 * carried the query.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.standalone.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchNewsFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun `a submitted search fetches the template's feed for the text and lists its articles`() {
        val app = RuntimeEnvironment.getApplication()
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        // Both !! and first() fail the test if the config has no Search tab group or that group
        // has no template.
        val template = profile.appConfig!!.tabGroups.first { it.name == "Search" }.searchBaseUrl!!
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SearchNewsFragment.create(template, "Search")
        // commitNow attaches the fragment at once, so its views can be found on the next lines.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // The second argument submits the query as well as setting the text.
        activity.findViewById<SearchView>(R.id.m_search_news_search_view).setQuery("storm warning", true)

        val content = activity.findViewById<ViewGroup>(R.id.m_n3k_content_view)
        pumpUntil { texts(content).contains("Storm warning for the coast tonight") }
        // This front page article is absent, so the list shows the search results and not some
        // other feed.
        assertFalse(texts(content).contains("City council agrees next year's budget"))
        // Takes the last search request, in case more than one was made.
        val search = server.requests().last { it.path == "/news/search" }
        assertEquals("storm warning", search.params["q"])
    }
}
