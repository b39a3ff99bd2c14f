/*
 * Runs one flow for each navigation mode. It rewrites the app config with that mode and builds an
 * activity holding LibrarySwiperFragment with the tabs "front" and "sport". It then waits until
 * the pager has both pages and a width, swipes to page 1, and returns to page 0 through the mode's
 * own control: a menu list row or a strip tab. StandInServer answers the config's URLs, because
 * profile() points every URL at its baseUrl(). tearDown stops it and clears CurrentTabListHolder,
 * which the swiper fills for the whole process.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.StartApp
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.news.setUpNews
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/**
 * The section swiper of a tab group in each of its three forms, as the app config's navigation
 * mode picks it: a swipe and a tap on a tab switch the page, and the form's navigator follows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibrarySwiperFormsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built, so baseUrl() is valid before profile() rewrites the
     * config.
     */
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
        // The swipers published their group's tabs process-wide; later tests start without them.
        CurrentTabListHolder.setTabsConfiguration(LinkedHashMap())
    }

    /** The stand-in app config in the given navigation mode, stored as a downloaded one is. */
    private fun profile(navigationMode: String): UserProfile {
        // Every occurrence of the config's fixed base URL is replaced, so feeds and assets are
        // fetched from this server.
        val config = JSONObject(File("stubs/standin/data/v4/appconfig").readText().replace("http://127.0.0.1:8765/", server.baseUrl()))
        config.put("navigation_mode", navigationMode)
        // Clearing the private singleton makes nonNullInstance read the config again; otherwise
        // the previous mode's profile would be returned.
        UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // commit() writes synchronously, so the stored config is in place before nonNullInstance
        // reads it.
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, config.toString()).commit()
        return UserProfile.nonNullInstance(app)
    }

    /** A drag of most of a page to the left, as a finger gives it to the pager. */
    private fun swipeLeft(pager: ViewPager) {
        pager.beginFakeDrag()
        // Eight steps of a tenth of the width each: on a 400 px pager that is 8 × −40 = −320 px,
        // enough to pass half a page and settle on the next one.
        for (step in 1..8) {
            pager.fakeDragBy(-pager.width / 10f)
        }
        pager.endFakeDrag()
    }

    @Test
    fun `each form switches pages by swipe and by tab`() {
        for (mode in listOf("tabbed", "menu", "with_buttons")) {
            val profile = profile(mode)
            // A separate folder for each mode keeps one iteration's news data out of the next.
            setUpNews(app, profile, server, folder.newFolder(mode))
            val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
            // The theme is set before setup(), so the views are inflated with the app theme.
            controller.get().setTheme(R.style.AppTheme)
            val activity = controller.setup().get()
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, LibrarySwiperFragment.create(arrayListOf("front", "sport"), "News"))
                .commitNow()
            val pager = activity.findViewById<ViewPager>(R.id.m_viewpager)
            // The fake drag measures distances from the width, so the pager must be laid out
            // before swiping.
            pumpUntil { pager.adapter!!.count == 2 && pager.width > 0 }

            swipeLeft(pager)
            // Lets the drag settle before currentItem is read; the mode is the assertion message,
            // so a failure names the form.
            StartApp.runFor(300)
            assertEquals(mode, 1, pager.currentItem)
            // The menu form shows the current tab's title in a title view and lists the tabs
            // behind a button. Row 0 of that list is "front".
            if (mode == "menu") {
                val title = activity.findViewById<TextView>(R.id.m_tab_title_view)
                assertEquals(View.VISIBLE, title.visibility)
                assertEquals("Sport", title.text.toString())
                activity.findViewById<View>(R.id.m_tabs_toc_button).performClick()
                StartApp.runFor(100)
                val list = activity.findViewById<RecyclerView>(R.id.m_tabs_toc_list_view)
                list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            } else {
                // The other forms have no menu drawer. Their strip marks the tab reached by the
                // swipe as selected, by its configured title.
                assertNull(activity.findViewById(R.id.m_tabs_menu_drawer))
                assertTrue(StartApp.findByText(activity.findViewById(R.id.m_sliding_tabs), "Sport").isSelected)
                // Only the buttons form has the top bar with buttons above the strip.
                assertEquals(mode == "with_buttons", activity.findViewById<View>(R.id.m_tabbar_content) != null)
                // The strip shows configured titles, not identifiers: "front" appears as "Front
                // page".
                StartApp.findByText(activity.findViewById(R.id.m_sliding_tabs), "Front page").performClick()
            }
            StartApp.runFor(300)
            assertEquals(mode, 0, pager.currentItem)
            if (mode == "menu") {
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.m_tab_title_image_view).visibility)
            } else {
                assertNotNull(StartApp.findByText(activity.findViewById(R.id.m_sliding_tabs), "Front page").takeIf { it.isSelected })
            }
            // Each iteration's activity is torn down before the next mode builds its own.
            controller.pause().stop().destroy()
        }
    }
}
