/*
 * Exercises NewsArticleOpener with a push-notification article. setUpNews points the feeds at a
 * StandInServer, and a FragmentPresenter places fragments in the activity's content view. The
 * first test walks the swiper, fetches the page over the local article server and taps share. The
 * second test checks that an unknown id reports false once the opener's wait runs out. find
 * searches a view tree depth-first for the first view of a type, and page returns the view the
 * ViewPager2 currently shows.
 */
package fi.selbenix.maggio.library.news

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsArticleSwiperTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * The view itself is tested before its children, and children are tried in index order. So a
     * matching ViewGroup wins over anything inside it, and the first match in depth-first order is
     * returned.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * The reified type lets callers write find<WebView>(view) without passing a Class.
     */
    private inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

    /**
     * The pager's first child is its RecyclerView. The holder for currentItem is null until laid
     * out, so callers pump until this is non-null.
     */
    private fun page(pager: ViewPager2): View? =
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView

    @Test
    fun `an article named by a push opens in the swiper among its group's articles, served by the local server, and shares`() {
        val app = RuntimeEnvironment.getApplication()
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = activity.findViewById<FrameLayout>(android.R.id.content)
        Provider.fragmentPresenter.update(activity, FragmentPresenter(android.R.id.content, container, activity.supportFragmentManager))

        // opened stays null until the opener's callback runs, and then holds whether the article
        // opened.
        var opened: Boolean? = null
        NewsArticleOpener(PushNewsArticleProvider(profile.appConfig!!.tabConfigurations), profile, activity, null)
            .openArticleId("derby-ends-level", null, NavigationSource.PushNotification, false, true) { opened = it }
        pumpUntil { opened != null }
        assertEquals(true, opened)

        // The fragment is found by its tag "NewsArticleFragment".
        val fragment = activity.supportFragmentManager.findFragmentByTag("NewsArticleFragment") as NewsArticleFragment
        // A WebView anywhere in the fragment's view means the pager has laid out at least one
        // page.
        pumpUntil { fragment.view?.let { find<WebView>(it) } != null }
        // The pages are the articles of the News group's feeds read so far; the pushed one is shown,
        // and a swipe goes on to the next article of its section.
        val pager = find<ViewPager2>(fragment.requireView())!!
        assertEquals("derby-ends-level", fragment.currentArticle()!!.publisherId)
        // With smoothScroll false the item changes at once, so currentArticle reads the new
        // position without pumping.
        pager.setCurrentItem(pager.currentItem + 1, false)
        assertEquals("ski-season-starts", fragment.currentArticle()!!.publisherId)
        // Going back to the pushed article first means the page URL read below is the pushed
        // article's.
        pager.setCurrentItem(pager.currentItem - 1, false)
        pumpUntil { page(pager) != null }

        // The page loads the article from the swiper's local server, which serves its HTML and files.
        val pageUrl = shadowOf(find<WebView>(page(pager)!!)!!).lastLoadedUrl
        assertTrue(pageUrl, Regex("http://localhost:\\d+/derby-ends-level/[^/]+/").matches(pageUrl))
        val (status, html) = httpGet(pageUrl)
        assertEquals(200, status)
        assertTrue(html.contains("<h1>Derby ends level after late equaliser</h1>"))
        // The page URL ends in a slash, so a file name appended to it is served from the same
        // article directory.
        assertEquals(200, httpGet(pageUrl + "article.css").first)

        // The top bar shares the article's link through the chooser, whose pick the receiver reports.
        val share = fragment.requireView().findViewById<View>(R.id.m_articles_top_scroll_bar_share_article_button)
        // The button is clicked only once it is visible.
        pumpUntil { share.visibility == View.VISIBLE }
        share.performClick()
        // Robolectric records started activities; the click starts a chooser whose EXTRA_INTENT
        // holds the send intent with the text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The shared text is the article title, a space, then the article's link.
        assertEquals("Derby ends level after late equaliser https://news.standin.example/article/derby-ends-level", text)
        // The share also records the article on ArticleShareIntentReceiver.currentArticle.
        assertEquals("derby-ends-level", ArticleShareIntentReceiver.currentArticle?.publisherId)
    }

    @Test
    fun `an article id that no feed has, with no remote presenter, reports that it did not open`() {
        val app = RuntimeEnvironment.getApplication()
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        var opened: Boolean? = null
        NewsArticleOpener(PushNewsArticleProvider(profile.appConfig!!.tabConfigurations), profile, activity, null)
            .openArticleId("no-such-article", null, NavigationSource.PushNotification, false, true) { opened = it }
        // The saved feed is not read in the background, so the search gives up after its wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // Only after the clock has moved does the callback fire; false means no feed had the id.
        pumpUntil { opened != null }
        assertEquals(false, opened)
    }
}
