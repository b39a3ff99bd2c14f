/*
 * Exercises the web page that LibraryPageAdapter builds for the tab with identifier "web". The
 * tests cover the URL the page loads and the token fragment added while signed in. They also cover
 * the WebViewClient handing links to the universal-link opener held in Provider, and the
 * WebChromeClient's image file chooser. setUp starts a local server and builds a profile from it.
 * Provider's token, entitlements and login-state holders get fresh subjects before and after each
 * test. The page's clients are taken from the WebView shadow and called directly, and waitFor
 * pumps the main looper until asynchronous login work shows in the loaded URL.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.standInUserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import standin.StandInServer

/**
 * The web tab (a tab with url_content) as the section swiper makes it from the stand-in config:
 * its page, the reader's token added while signed in, links through the universal-link opener
 * and the page's file input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebTabTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Tests build expected URLs from server.baseUrl() rather than a fixed address.
     */
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints()
    private lateinit var profile: UserProfile
    /**
     * Null until openWebTab runs, so tearDown only tears down an activity when a test built one.
     */
    private var controller: ActivityController<AppCompatActivity>? = null

    @Before
    fun setUp() {
        server.start()
        profile = standInUserProfile(app, server)
        LocaleContextHolder.configure(app, null)
        // Provider keeps the first value each holder gets for the whole process: fresh ones here.
        listOf(Provider.tokenGateway, Provider.entitlementsProvider, Provider.loginStateProvider).forEach(::reset)
    }

    @After
    fun tearDown() {
        // Destroying the activity also drops the link opener that a test gave Provider.
        controller?.pause()?.stop()?.destroy()
        listOf(Provider.tokenGateway, Provider.entitlementsProvider, Provider.loginStateProvider).forEach(::reset)
        server.stop()
    }

    /**
     * Puts one new, empty SingleSubject into both the holder's singleSubject and single fields, so
     * the holder acts as not yet set. A holder lacking either field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private fun reset(holder: Any) {
        val subject = SingleSubject.create<Any>()
        listOf("singleSubject", "single").forEach { holder.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(holder, subject) }
    }

    /** The entitlements and login state as the app's start sets them up for this config. */
    private fun setUpLogin() {
        // The entitlements provider's closing lambda reads config and profile each time it is
        // called. Its answer therefore follows the profile's login state rather than the state at
        // setup, and it stays false without an entitlements URL.
        val config = profile.appConfig!!
        val gson = Gson()
        // One gateway instance goes both to the entitlements provider and to Provider.tokenGateway
        // below.
        val tokenGateway = DistFreeTokenGateway(profile)
        UserProfilePurchasedProductsGateway.INSTANCE.configure(profile)
        Provider.entitlementsProvider.set(
            EntitlementsProvider(
                EntitlementsEndpoint.create(config.entitlementsUrl!!, config.entitlementsMethod),
                UrlAsyncFactory(URLDownloadQueue("web-tab-test", app)), tokenGateway,
                UserProfilePurchasedProductsGateway.INSTANCE, gson, EntitlementsAnalyticsDataStore(app, gson),
            ) { config.entitlementsUrl != null && profile.isAuthenticated }
        )
        Provider.tokenGateway.set(tokenGateway)
        Provider.loginStateProvider.set(LoginStateProvider())
    }

    /** The web tab's page as the swiper's adapter makes it, shown in an activity. */
    private fun openWebTab(): Pair<AppCompatActivity, WebView> {
        // The theme is set on the activity before setup() creates it; AppCompat views need an
        // AppCompat theme when they are inflated.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup()
        this.controller = controller
        val activity = controller.get()
        val config = profile.appConfig!!
        val adapter = LibraryPageAdapter(
            LocaleContext(activity, Locale.ENGLISH), activity.supportFragmentManager, activity, null,
            object : LibraryPageAdapter.Callbacks {
                override fun onPagesChanged(reset: Boolean) {}
            },
            "News", false,
        )
        adapter.setTabConfigurations(config.tabConfigurations, config.specialTabsConfiguration)
        // getItem takes a position in tabConfigurations, so the index of the tab whose identifier
        // is "web" selects the web page; indexOfFirst gives -1 when no tab matches.
        val page = adapter.getItem(config.tabConfigurations.indexOfFirst { it.identifier == "web" })
        // commitNow attaches the fragment synchronously, so requireView works on the next line.
        // The cast expects the page's root view to be the WebView itself.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return activity to page.requireView() as WebView
    }

    /** The page's address as the page reads it (the fragment decoded). */
    private fun loaded(webView: WebView): String = Uri.parse(shadowOf(webView).lastLoadedUrl).let { uri ->
        uri.buildUpon().fragment(null).build().toString() + (uri.fragment?.let { "#$it" } ?: "")
    }

    /**
     * Alternates 20 ms of main-looper time with a 5 ms real sleep, so posted main-thread work and
     * work on other threads both advance. It fails with the label after ten seconds of wall-clock
     * time.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun webTabLoadsItsUrlWithTheTokenWhileSignedInAndReloadsOnLoginChange() {
        setUpLogin()
        val (_, webView) = openWebTab()
        val url = server.baseUrl() + "web/index.html"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // A login link (as LaunchActivity hands it on): the entitlements answer a new token, and
        // the page loads again with it.
        val login = server.tokens.issue("user-reader", listOf("news"))
        ExternalUrlLoginHandler(app, profile) {}.checkLoginIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.standin.example/login?token=$login")))
        // Passes only once the profile holds a token that differs from the login token, meaning
        // the entitlements answer replaced it. The page must also have reloaded with that new
        // token as #token=... in its fragment.
        waitFor("signed-in reload") { profile.distfreeToken.let { it != null && it != login && loaded(webView) == "$url#token=$it" } }

        // After logout the page must load again with the bare address, without any token fragment.
        LogOutInteractor(app).logOut {}
        waitFor("signed-out reload") { loaded(webView) == url }
    }

    @Test
    fun linksTheOpenerTakesStayInTheAppAndOthersLoadInThePage() {
        val (activity, webView) = openWebTab()
        // The client is called directly, so no real navigation happens: true means the app took
        // the link, false lets the page load it.
        val client = shadowOf(webView).webViewClient
        val section = "https://news.standin.example/section/sport"
        // Without an opener (no library screen) the page follows its links.
        assertFalse(client.shouldOverrideUrlLoading(webView, section))

        val tried = mutableListOf<Pair<String, NavigationSource>>()
        // Registered against this activity; the opener claims only links under the news host and
        // records every link and source it is asked about.
        Provider.universalLinkOpener.update(activity, object : IUniversalLinkOpener {
            override fun isUniversalLink(url: String) = url.startsWith("https://news.standin.example/")
            override fun tryToOpenUniversalLink(
                link: String,
                navigationSource: NavigationSource,
                newsArticleIdentification: NewsArticleIdentification?,
                universalLinkFallback: (Boolean) -> Unit,
            ): SelectionItemAction {
                tried.add(link to navigationSource)
                return if (isUniversalLink(link)) SelectionItemAction.NAVIGATION_HANDLED else SelectionItemAction.NOT_HANDLED
            }
        })
        // The section link is under the opener's host, so it answers NAVIGATION_HANDLED and the
        // client returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, section))
        // The outside link is still offered to the opener, which answers NOT_HANDLED, so the
        // client returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"))
        assertEquals(listOf(section, "https://elsewhere.example/"), tried.map { it.first })
        // The tab's own section name travels with the link.
        assertEquals(NavigationSource.SectionFront("Web"), tried[0].second)
    }

    /**
     * A minimal FileChooserParams in open mode where only the accepted MIME types vary between
     * calls.
     */
    private fun params(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileInputOffersCameraOrGalleryForImagesAndHandsThePickToThePage() {
        // A camera app is installed.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } },
        )
        val (activity, webView) = openWebTab()
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()

        // A document input is not the media chooser's: the page is left to answer it.
        assertFalse(chrome.onShowFileChooser(webView, { answers.add(it) }, params("application/pdf")))
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // With mixed types, only the image types reach the gallery intent: its type is the first
        // image type and EXTRA_MIME_TYPES holds png and jpeg, without the pdf.
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it) }, params("image/png", "image/jpeg", "application/pdf")))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/png", gallery.type)
        assertArrayEquals(arrayOf("image/png", "image/jpeg"), gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // single() also checks that exactly one camera intent is offered beside the gallery.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        // A picture picked from the gallery goes to the page; the chooser's request is then over.
        val picked = Uri.parse("content://media/external/images/media/7")
        // The result is delivered for the chooser intent the activity started; its data URI
        // reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        // answers.single() also proves the callback ran exactly once for this request.
        assertEquals(listOf(picked), answers.single()!!.toList())

        // A photo taken with the camera is the one the camera was told to write; a cancel answers null.
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it) }, params("image/*")))
        val second = shadowOf(activity).nextStartedActivityForResult.intent
        // The photo's URI is the EXTRA_OUTPUT that the camera intent carries.
        val photo = (second.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        // An OK result with no data is answered with that EXTRA_OUTPUT URI.
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers[1]!!.toList())
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it) }, params("image/*")))
        // A fresh request that is then cancelled answers the callback with null rather than an
        // empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers[2])
    }
}
