/*
 * Runs LocalNews3000Fragment in a bare FragmentActivity, with the news set up against a
 * StandInServer on a free port that reads stubs/standin/data. Process-wide Provider holders are
 * reset by reflection before fresh managers are put in them, since an earlier test may have filled
 * them. The test then steers the fragment's WebView by calling its WebViewClient with callback
 * URLs and its JavaScript interface with a save message, waiting with pumpUntil after each step.
 * webView finds the first WebView under a view, depth first.
 */
package fi.selbenix.maggio.library.localnews

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.pumpUntil
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.httpGet
import fi.selbenix.maggio.library.news.setUpNews
import fi.selbenix.maggio.library.news.standInUserProfile
import fi.selbenix.maggio.library.news.texts
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.subjects.SingleSubject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * The local news tab as LibraryViewController makes it for an editable_feed tab group: with no
 * feed chosen it shows the group's "no feeds" page over the local HTTP server, its link opens the
 * editor, the editor's save_local_feed_id_list stores the chosen feeds and switches on their push
 * topics, and closing the editor shows the chosen feeds' news.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalNews3000FragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Started when the test instance is made; JUnit makes one instance per test method, and
     * tearDown stops it.
     */
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }

    @After
    fun tearDown() {
        server.stop()
    }

    /** A fresh holder, as the app's start finds it (an earlier test of this process may have set it). */
    private fun reset(holder: ProviderSingleWrapper<*>) {
        val subject = SingleSubject.create<Any>()
        // Both private fields get the same new SingleSubject, so values set by an earlier test are
        // gone.
        listOf("singleSubject", "single").forEach { ProviderSingleWrapper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(holder, subject) }
    }

    /**
     * Depth first, children in index order; returns the first WebView found, or null.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun `the editor stores the chosen feeds and their push topics and the tab shows their news`() {
        val app = RuntimeEnvironment.getApplication()
        val profile = standInUserProfile(app, server)
        setUpNews(app, profile, server, folder.newFolder("news"))
        // As the app's start sets them up (AppSetup, MaggioStandaloneApp).
        AssetPackHtmlProvider.INSTANCE.configure(AssetPackHolder.getAssetPack()!!) { null }
        // Both holders are emptied before the fresh managers below are set on them.
        listOf(Provider.localNewsFeedIdListManager, Provider.pushNotificationConfigProvider).forEach(::reset)
        Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(AndroidVersionUtils.legacyPreferences(app)))
        Provider.pushNotificationConfigProvider.set(PushNotificationConfigProvider(profile))
        if (!Provider.nativeRequestQueue.isSet()) Provider.nativeRequestQueue.set(URLDownloadQueue("Native request queue", app))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow runs the fragment's creation at once, so its views exist for the lookups
        // below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, LocalNews3000Fragment.create("My news")).commitNow()
        val content = activity.findViewById<ViewGroup>(R.id.m_local_news_content)
        val webView = requireNotNull(webView(content))
        // The empty-state page loads asynchronously, so the test waits until the WebView has been
        // given data.
        pumpUntil { shadowOf(webView).lastLoadDataWithBaseURL != null }
        val empty = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(empty.data, empty.data.contains("You have not chosen any news yet."))
        // The page's relative links (mraid.js, the pack's files) load from the local HTTP server.
        assertEquals(200, httpGet(empty.baseUrl + "local-news-editor.html").first)

        // Calls the client as a link tap would; this callback URL must switch the page to the
        // editor.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "maggio-callback:///local_feed_editor")
        pumpUntil { shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Choose your news") }

        // Reads the push settings of the same profile the editor writes to, so the sport topic's
        // state can be checked before and after saving.
        val sport = PushNotificationSettings(profile, profile.appConfig!!.pushNotificationsConfiguration!!)
        assertFalse(sport.isTopicEnabled("sport"))
        val page = shadowOf(webView).getJavascriptInterface("RichieAndroidPaywallJSI") as LocalNewsEditorJavascriptInterface
        page.postMessage("""{"name": "save_local_feed_id_list", "payload": {"feed_id_list": ["sport"]}}""")
        // Waits for the manager held in Provider, then checks a new manager over the same
        // preferences to show the list was stored and not only held in memory.
        pumpUntil { Provider.localNewsFeedIdListManager.get()!!.ids.isNotEmpty() }
        assertArrayEquals(arrayOf("sport"), LocalNewsFeedIdListManager(AndroidVersionUtils.legacyPreferences(app)).ids)
        assertTrue(sport.isTopicEnabled("sport"))

        // This closes the editor; the tab must then show native news views instead of the WebView.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "maggio-callback:///skip-screen")
        pumpUntil { texts(content).contains("Derby ends level after late equaliser") }
        assertTrue(texts(content).contains("Ski season starts on the northern slopes"))
        // The harbour headline must stay out of the list, and so must the WebView.
        assertFalse(texts(content).contains("The new harbour bridge opens to traffic"))
        assertEquals(null, webView(content))
    }
}
