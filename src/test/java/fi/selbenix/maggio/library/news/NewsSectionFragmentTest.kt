/*
 * Checks that opening a section link shows a NewsSectionFragment with the feed resolved against
 * the news config's section base URL. The test sets up the profile and news from the StandInServer
 * data, then points Provider.fragmentPresenter at a bare activity's content view so the opened
 * fragment lands there. It opens the section through NewsSectionOpenerController. It then pumps
 * until a Sport article's text shows and checks both the fragment and the sport.json request.
 */
package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import org.junit.After
import org.junit.Assert.assertTrue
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
class NewsSectionFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun `a section link opens the section front with the feed at the section base URL`() {
        // The profile's app config comes from the server, and sectionBaseUrl is read from it
        // below.
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(android.R.id.content)
        // The opener places its fragment through this shared presenter, so the presenter must be
        // updated before openSection.
        Provider.fragmentPresenter.update(activity, FragmentPresenter(android.R.id.content, container, activity.supportFragmentManager))

        val opener = NewsSectionOpenerController(profile.appConfig?.newsConfig?.sectionBaseUrl).newSectionOpener()
        // sport.json is relative. The request check below shows it resolved to
        // /news/feeds/sport.json.
        opener.openSection(UniversalLinkParserResult.SectionFrontUrl("sport.json", emptyMap()), NavigationSource.UniversalLink)

        // texts is a helper in this package that collects the texts under the container.
        pumpUntil { texts(container).contains("Derby ends level after late equaliser") }
        assertTrue(activity.supportFragmentManager.fragments.any { it is NewsSectionFragment })
        assertTrue(server.requests().any { it.path == "/news/feeds/sport.json" })
    }
}
