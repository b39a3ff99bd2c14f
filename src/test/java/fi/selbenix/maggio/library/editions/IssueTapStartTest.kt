/*
 * Drives the started app through two taps on the latest issue's Download card, against one
 * StandInServer shared by the class. Signed out, the tap must leave the paywall's subscribe text
 * in a shown web view. After the sign-in link with a token the server issues, the same tap must
 * end in IssueReadingActivity with the issue's spreads in its pager. shownPages collects the data
 * that each visible WebView last loaded.
 */
package fi.selbenix.maggio.library.editions

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.R
import fi.selbenix.maggio.library.StartApp
import fi.selbenix.maggio.library.ui.editions.addTabs
import fi.selbenix.maggio.library.ui.editions.standInDataVariant
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.LoginPage
import standin.StandInServer

/**
 * A cover tap from the app's start, with the library's own issue list (the Editions SDK off): the
 * issue's download is refused to a reader who has not signed in and the paywall shows; signed in,
 * the tap downloads the issue and the finished download opens it in the reader. Its own sandbox,
 * as the app starts once per process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["fi.selbenix.maggio.library.start.editionsreader"])
class IssueTapStartTest {
    companion object {
        private lateinit var server: StandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // One tab tagged demo; the token issued later in the test lists demo among its
            // entitlements.
            val data = standInDataVariant({
                put("maggio_enabled", true)
                addTabs("""{"identifier": "daily", "name": "Daily", "product_tag": "demo"}""")
            })
            server = StandInServer(StandInServer.DEFAULT_PORT, data).withEndpoints().apply { start() }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            server.dataDir().deleteRecursively()
        }
    }

    @Test
    fun aCoverTapShowsThePaywallUntilSignedInThenDownloadsAndOpensTheIssue() {
        // Each step returns the activity then on screen, which may be a new one, so the variable
        // is reassigned after every step.
        var activity: Activity = StartApp.step(StartApp.launch(60_000), "tap:Editions")
        // The latest issue's card.
        activity = StartApp.step(StartApp.step(activity, "scroll:Download"), "tap:Download")
        StartApp.runFor(2000)
        val paywall = shownPages(activity.window.decorView)
        // The screen dump is the failure message.
        assertTrue(StartApp.screen(activity), paywall.any { it.contains("Subscribe to read on") })

        // The link that the web login page sends the reader to signs in.
        val library = StartApp.step(activity, "link:" + LoginPage.DEFAULT_REDIRECT + "?token=" + server.tokens.issue("user-reader", listOf("news", "demo")))
        var reader: Activity = StartApp.step(StartApp.step(library, "scroll:Download"), "tap:Download")
        val end = System.currentTimeMillis() + 20_000
        // Waits in 200 ms steps for at most 20 s; if the deadline passes first, the assertion
        // below fails with the screen.
        while (reader !is IssueReadingActivity && System.currentTimeMillis() < end) reader = StartApp.step(reader, "wait:200")
        assertTrue(StartApp.screen(reader), reader is IssueReadingActivity)
        assertEquals(2, reader.findViewById<ViewPager>(R.id.maggioReaderSpreadsPager).adapter!!.count)
    }
}

/** The pages that the web views shown on the screen loaded (the paywall's among them). */
internal fun shownPages(view: View): List<String> = when {
    // A hidden view and all its children give nothing.
    !view.isShown -> emptyList()
    // Only the last loadDataWithBaseURL call counts; a WebView that never had one gives an empty
    // string.
    view is WebView -> listOf(shadowOf(view).lastLoadDataWithBaseURL?.data.orEmpty())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownPages(view.getChildAt(it)) }
    else -> emptyList()
}
