/*
 * Drives the purchase-flow pages inside Robolectric against two local servers: a StandInServer,
 * built with each test instance, answers the login and entitlements calls, and a
 * NewsArticleHttpServer, built in presenter, serves the asset pack's files to the WebView that
 * PurchaseFlowViewPresenter fills. setUpEntitlements fills the Provider holders before the page's
 * did_sign_in message is posted, because that message leads to an entitlements request that the
 * test reads back. pushedState parses what the presenter last evaluated in the page. waitFor pumps
 * the main looper while background threads finish. tearDown stops both servers and swaps the
 * holders' subjects again.
 */
package fi.selbenix.maggio.library.paywall

import android.app.Application
import android.os.Looper
import android.util.DisplayMetrics
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.httpGet
import fi.selbenix.maggio.library.news.standInUserProfile
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.subjects.SingleSubject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The purchase flow's pages (sign-in, register, paywall) as LibraryActivity shows them: from the
 * asset pack over the local HTTP server, with the state the presenter pushes into the page, and
 * the page's JavaScript bridge signing the reader in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseFlowPagesTest {
    /**
     * Holds the mraid.js that presenter writes for the page server to serve; JUnit deletes it
     * after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the OS pick a free port. JUnit builds a new instance for every test, so each
     * test starts and stops its own server.
     */
    private val server = StandInServer(0, File("stubs/standin/data")).withEndpoints().also { it.start() }
    /**
     * Set by presenter so that tearDown can stop the page server; it stays null in a test that
     * never builds a presenter.
     */
    private var pages: NewsArticleHttpServer? = null

    @After
    fun tearDown() {
        pages?.stop()
        server.stop()
        // Swapping the subjects after the test keeps this test's gateway and provider from
        // reaching later tests in the same process.
        listOf(Provider.tokenGateway, Provider.entitlementsProvider).forEach(::reset)
    }

    /** Provider keeps the first value each holder gets for the whole process: a fresh one. */
    private fun reset(holder: Any) {
        val subject = SingleSubject.create<Any>()
        // getDeclaredField looks only at the holder's own class, so both names must be declared
        // there; a missing one throws NoSuchFieldException and fails the test. The same subject
        // goes into both fields, so both fields read the same unset value.
        listOf("singleSubject", "single").forEach { holder.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(holder, subject) }
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Polls for at most 10 seconds of wall time. The check runs before each round, so a
        // condition that is already true returns at once.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            // Idling 20 ms of looper time runs callbacks posted to the main thread, and the 5 ms
            // real sleep lets background threads move on before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** The entitlements as MaggioStandaloneApp.configureEntitlementsProvider sets them up for the config. */
    private fun setUpEntitlements(profile: UserProfile) {
        // Resetting first lets set below take effect even when an earlier test in this process has
        // already filled the holders.
        listOf(Provider.tokenGateway, Provider.entitlementsProvider).forEach(::reset)
        // The !! on appConfig and entitlementsUrl turns a profile that lacks either into a
        // NullPointerException here.
        val config = profile.appConfig!!
        val gson = Gson()
        val tokenGateway = DistFreeTokenGateway(profile)
        UserProfilePurchasedProductsGateway.INSTANCE.configure(profile)
        // The closing lambda yields true only when the config names an entitlements URL and the
        // profile is authenticated.
        Provider.entitlementsProvider.set(
            EntitlementsProvider(
                EntitlementsEndpoint.create(config.entitlementsUrl!!, config.entitlementsMethod),
                UrlAsyncFactory(URLDownloadQueue("purchase-flow-test", app)), tokenGateway,
                UserProfilePurchasedProductsGateway.INSTANCE, gson, EntitlementsAnalyticsDataStore(app, gson),
            ) { config.entitlementsUrl != null && profile.isAuthenticated }
        )
        // The same gateway object is handed to the EntitlementsProvider above and to
        // Provider.tokenGateway.
        Provider.tokenGateway.set(tokenGateway)
    }

    /** A presenter of the page as LibraryActivity builds it, over the paywall's local HTTP server. */
    private fun presenter(page: AssetPackHtmlFile, container: FrameLayout): PurchaseFlowViewPresenter {
        val pack = "stubs/standin/data/assetpack"
        // AssetPackHtmlProvider is a shared instance. It is pointed at the same pack path that the
        // page server below serves files from.
        LocaleContextHolder.configure(app, null)
        AssetPackHtmlProvider.INSTANCE.updateAssetPack(AssetPack(pack, DisplayMetrics(), 1f))
        // This file is what the test later fetches as app-assets/mraid.js, and the test checks it
        // for this one statement.
        val mraid = folder.newFile("mraid.js").apply { writeText("window.mraid = {};") }
        Provider.nativeRequestQueue.getOrSet { URLDownloadQueue("native", app) }
        // Port 0 again picks a free port. The server is started before the presenter is built, so
        // listeningPort already holds the bound port.
        val pages = NewsArticleHttpServer({ pack }, { mraid }, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.cpuExecutor, 0)
        this.pages = pages
        pages.start()
        // The bound port becomes part of the page's base URL. The interactor is attached as the
        // presenter's listener before any test calls presentView.
        return PurchaseFlowViewPresenter(pages.listeningPort, AssetPackHtmlProvider.INSTANCE, page, container, null, null, legacyAccessInformation(), "")
            .also { it.listener = PurchaseFlowInteractor(it, null, null, null) }
    }

    /** The state last pushed into the page: the object the script assigns to richie.paywallContext. */
    private fun pushedState(webView: WebView): JSONObject? = shadowOf(webView).lastEvaluatedJavascript
        ?.substringAfter("richie.paywallContext = ", "")?.substringBefore("; if (")?.takeIf { it.isNotEmpty() }?.let(::JSONObject)

    @Test
    fun `the sign-in page comes from the asset pack over the local server with the pushed state, and did_sign_in signs in and fetches the entitlements`() {
        // The profile built by the helper around this test's server supplies the app config that
        // setUpEntitlements reads.
        val profile = standInUserProfile(app, server)
        setUpEntitlements(profile)
        val container = FrameLayout(app)
        val presenter = presenter(AssetPackHtmlFile.SignInScreen, container)

        // presentView adds the WebView to the container and loads the page without blocking, which
        // is why the test has to wait.
        presenter.presentView()
        val webView = container.findViewById<WebView>(R.id.m_purchase_flow_web_view)
        waitFor("page load") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        // The page is loaded as data with a base URL, and that data must be the pack's
        // sign-in.html byte for byte.
        assertEquals(File("stubs/standin/data/assetpack/sign-in.html").readText(), load.data)
        // The page's scripts come from the local server below the page's address.
        assertTrue(load.baseUrl, load.baseUrl.startsWith("http://localhost:${pages!!.listeningPort}/"))
        // Resolving app-assets paths against the base URL fetches the scripts the way the page's
        // relative paths would. paywall.js must come back equal to the pack's file.
        assertEquals(File("stubs/standin/data/assetpack/paywall.js").readText(), httpGet(URL(URL(load.baseUrl), "app-assets/paywall.js").toString()).second)
        assertTrue(httpGet(URL(URL(load.baseUrl), "app-assets/mraid.js").toString()).second.contains("window.mraid = {};"))

        // Once the page has loaded, the presenter pushes its state: nobody signed in yet.
        shadowOf(webView).webViewClient.onPageFinished(webView, load.baseUrl)
        // Before any sign-in, isSignedIn is false and articleAccess is "unknown". pushedState
        // gives null when no evaluated script carries the context marker, and the !! turns that
        // into a failure.
        assertFalse(pushedState(webView)!!.getBoolean("isSignedIn"))
        assertEquals("unknown", pushedState(webView)!!.getString("articleAccess"))

        // The page signs in at the server, as its script does, and hands the account to the app.
        val connection = URL(server.baseUrl() + "login/token").openConnection() as HttpURLConnection
        // A form-encoded POST to login/token. The JSON reply supplies the email, sub and token
        // fields that the bridge message needs.
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("username=reader&password=reader".toByteArray()) }
        val account = JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8))
        // The bridge is the object registered on the WebView as RichieAndroidPaywallJSI.
        // postMessage takes the page's JSON with a name and a payload.
        val bridge = shadowOf(webView).getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface
        bridge.postMessage(JSONObject().put("name", "did_sign_in").put("payload", JSONObject()
            .put("email", account.getString("email")).put("userID", account.getString("sub")).put("userToken", account.getString("token"))).toString())

        // Signing in refreshes the entitlements with the account's token; the page then shows the reader.
        waitFor("entitlements with the token") { profile.distfreeToken.let { it != null && it != account.getString("token") } }
        // The wait above ends once distfreeToken is set and differs from the login token. After
        // that, the last /entitlements request must carry the login token as its bearer token.
        assertEquals(account.getString("token"), server.requests().last { it.path == "/entitlements" }.bearerToken())
        assertEquals(listOf("demo", "news"), Provider.entitlementsProvider.get()!!.currentEntitlements)
        assertEquals("reader@standin.example", profile.userName)
        assertEquals("user-reader", profile.externalUserId)
        // The signed-in state reaches the page in a later script evaluation, so the test polls
        // until isSignedIn turns true.
        waitFor("signed-in state in the page") { pushedState(webView)?.getBoolean("isSignedIn") == true }
        assertEquals("reader@standin.example", pushedState(webView)!!.getString("userName"))
    }

    @Test
    fun `the pages' callback links move between the paywall, sign-in and register pages of the pack, and skip-screen closes the view`() {
        // No entitlements are set up here, since this test never signs in.
        standInUserProfile(app, server)
        val container = FrameLayout(app)
        presenter(AssetPackHtmlFile.PaywallScreen, container).presentView()
        val webView = container.findViewById<WebView>(R.id.m_purchase_flow_web_view)
        // Returns the HTML of the latest loadDataWithBaseURL, so each page change shows up as new
        // data.
        fun shownPage(): String? = shadowOf(webView).lastLoadDataWithBaseURL?.data
        // Hands the link to the WebViewClient as a navigation would, and requires the client to
        // claim it by returning true.
        fun tap(link: String) = assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        waitFor("paywall page") { shownPage() == File("stubs/standin/data/assetpack/paywall.html").readText() }

        // Each callback link loads the named pack page into the same WebView. Each wait compares
        // against the whole file text.
        tap("maggio-callback:///sign-in")
        waitFor("sign-in page") { shownPage() == File("stubs/standin/data/assetpack/sign-in.html").readText() }
        tap("maggio-callback:///register")
        waitFor("register page") { shownPage() == File("stubs/standin/data/assetpack/register.html").readText() }
        tap("maggio-callback:///skip-screen")
        // skip-screen empties the container within the tap itself, since no wait comes before this
        // check.
        assertEquals(0, container.childCount)
    }
}
