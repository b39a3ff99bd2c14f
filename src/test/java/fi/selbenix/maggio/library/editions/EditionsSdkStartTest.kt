/*
 * Drives the whole app from its launch with scripted StartApp steps (taps, typing, web login,
 * links, back and scroll) against one StandInServer. The server is started once for the class and
 * stopped after it. After each step the test checks the screen's text dump or the reader's pager.
 */
package fi.selbenix.maggio.library.editions

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.R
import fi.selbenix.maggio.library.StartApp
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The Editions SDK from the app's start, with the stand-in's own config and its Editions tabs: the
 * start gets past the SDK's setup to the latest editions; a cover's tap shows the paywall to a
 * reader not signed in; signed in on the web login, the tap downloads the edition and opens the
 * reader, where a page is bookmarked and the contents lead to the crossword, whose box takes a
 * letter; a link opens the reader at its page; the Downloads tab lists
 * the edition and deletes it, the Bookmarks tab lists the reader's bookmark from the server. Its
 * own sandbox, as the app starts once per process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["fi.selbenix.maggio.library.start.editionssdk"])
class EditionsSdkStartTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StandInServer.createDefault().apply { start() }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    @Test
    fun editionsFromTheStart() {
        // StartApp.step's result is the activity checked next. The screen dump is passed as the
        // assertion message, so a failing check shows what was on screen.
        var activity = StartApp.step(StartApp.launch(60_000), "tap:Editions")
        assertTrue(StartApp.screen(activity), StartApp.screen(activity).contains("#m_name \"Demo Daily 3 March\""))

        activity = StartApp.step(activity, "tap:Demo Daily 3 March")
        // Before signing in, the tapped cover shows a page containing the subscribe text rather
        // than opening the reader.
        assertTrue(StartApp.screen(activity), shownPages(activity.window.decorView).any { it.contains("Subscribe to read on") })

        // The paywall stayed open while the reader signed in on the web: its waiting download
        // ended with the new screen, and the tap now downloads the edition and opens it.
        activity = StartApp.until(IssueReadingActivity::class.java, StartApp.step(activity, "weblogin:reader:reader", "tap:Editions", "tap:Demo Daily 3 March"), 20_000)
        // The downloaded edition has two spreads.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager).adapter!!.count)
        activity = StartApp.step(activity, "tap:#bookmarkButton", "tap:#show_thumbnail_grid_button", "tap:Contents", "tap:Crossword", "type:=C")
        // The crossword is on the second spread, at zero-based index 1.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager).currentItem)
        assertTrue(StartApp.screen(activity), StartApp.screen(activity).contains("PuzzleBoxTextView \"C\""))
        activity = StartApp.step(activity, "back")
        // After leaving the reader, the bookmark taken earlier must have reached the server as a
        // POST to /bookmarks carrying a bearer token.
        assertTrue(server.requests().any { it.method == "POST" && it.path == "/bookmarks" && it.bearerToken() != null })

        // A link naming page 2 opens the reader at spread index 1, and the letter typed into the
        // crossword box is still shown there.
        val reader = StartApp.step(activity, "link:https://news.standin.example/edition/44444444-4444-4444-8444-444444444444/2")
        assertEquals(1, reader.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager).currentItem)
        assertTrue(StartApp.screen(reader), StartApp.screen(reader).contains("PuzzleBoxTextView \"C\""))

        // The Downloads entry is scrolled to before it is tapped.
        activity = StartApp.step(reader, "back", "scroll:Downloads", "tap:Downloads")
        assertTrue(StartApp.screen(activity), StartApp.screen(activity).contains("#m_section_title \"Downloads\""))
        // The edition downloaded above is listed, so the empty-state text is absent.
        assertFalse(StartApp.screen(activity), StartApp.screen(activity).contains("You have no downloaded issues."))
        activity = StartApp.step(activity, "tap:Bookmarks")
        // The Bookmarks tab lists the server's bookmark, named Page 1.
        assertTrue(StartApp.screen(activity), StartApp.screen(activity).contains("#m_name \"Page 1\""))
        // Selecting all downloads and deleting them brings back the empty-state text.
        activity = StartApp.step(activity, "tap:Downloads", "tap:Delete issues", "tap:Select all", "tap:#m_toolbar_delete_items_delete_button")
        assertTrue(StartApp.screen(activity), StartApp.screen(activity).contains("You have no downloaded issues."))
    }
}
