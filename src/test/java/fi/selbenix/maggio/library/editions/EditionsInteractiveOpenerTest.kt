/*
 * Checks that EditionBookmarkOpener, given an edition id and a page, downloads the edition from a
 * per-test server with the Editions SDK enabled and opens IssueReadingActivity at that page. The
 * server listens on a free port. After each test, restoreProviders runs, the server stops and its
 * data directory is deleted.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import androidx.viewpager.widget.ViewPager
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.R
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.ui.editions.restoreProviders
import fi.selbenix.maggio.library.ui.editions.standInDataVariant
import fi.selbenix.maggio.library.ui.editions.startEditions
import fi.selbenix.maggio.library.ui.editions.userProfileFrom
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsInteractiveOpenerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, standInDataVariant({ put("editions_sdk_enabled", true) })).withEndpoints().apply { start() }

    @After
    fun tearDown() {
        restoreProviders()
        server.stop()
        server.dataDir().deleteRecursively()
    }

    @Test
    fun aBookmarkOrLinkDownloadsTheEditionThenOpensTheReaderAtItsPage() {
        val profile = userProfileFrom(app, server)
        // Stores a token that the server issued for user-reader with the demo entitlement, before
        // the Editions start.
        DistFreeTokenGateway(profile).token = server.tokens.issue("user-reader", listOf("demo"))
        startEditions(app, profile, server)
        // Clears the activities started during setup, so the next started activity is the one the
        // opener launches.
        shadowOf(app).clearNextStartedActivities()

        // Links and pushes hand the edition and page to the bookmark opener, the bookmarks tab to the opener it uses.
        EditionBookmarkOpener().openIssue("22222222-2222-4222-8222-222222222222", 2)
        pumpUntil { shadowOf(app).peekNextStartedActivity() != null }

        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Page 2 is the second spread, at zero-based index 1.
        assertEquals(1, reader.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager).currentItem)
    }
}
