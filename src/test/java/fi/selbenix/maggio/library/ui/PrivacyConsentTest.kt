/*
 * Drives the consent flow with the real presenters. profile() stores a modified config and
 * rebuilds UserProfile. consent() creates the PrivacyPolicyConsent and puts it in Provider.
 * library() builds an activity with a container, a FragmentPresenter, a local HTTP server for the
 * asset pack, a WelcomeViewPresenter and a NavigationCoordinator. So the calls must run in the
 * order profile, consent, library. Tests then post messages to the page's JavaScript interface, as
 * the page's script would, and read the consent object and the container's children.
 */
package fi.selbenix.maggio.library.ui

import android.app.Application
import android.os.Looper
import android.util.DisplayMetrics
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.ads.WebViewJavascriptInterface
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentSetupKt.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.httpGet
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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

/**
 * The privacy consent page from the stand-in asset pack: asked on the first start before the
 * welcome view, its page's consent call stores the choice and its close call dismisses it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyConsentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pack = AssetPack("stubs/standin/data/assetpack", DisplayMetrics(), 1f)
    /**
     * Kept in fields so tearDown can destroy the activity and stop the server even when a test
     * fails midway.
     */
    private var controller: ActivityController<AppCompatActivity>? = null
    private var welcomeServer: NewsArticleHttpServer? = null

    @Before
    fun setUp() {
        LocaleContextHolder.configure(app, null)
        // Provider keeps the first consent it gets for the whole process: a fresh holder here.
        reset(Provider.privacyPolicyConsent)
        Provider.nativeRequestQueue.getOrSet { URLDownloadQueue("consent-test", app) }
        // The injected pack serves the policy page and the welcome page to the presenters below.
        AssetPackHolder.injectAssetPack(pack)
        AssetPackHtmlProvider.INSTANCE.configure(pack) { null }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        welcomeServer?.stop()
        reset(Provider.privacyPolicyConsent)
    }

    /**
     * Replaces the holder's value with a new, empty SingleSubject. The same subject goes into both
     * private fields so they stay consistent, and a consent set earlier no longer answers. It is
     * called mid-test as well, before each further consent().
     */
    private fun reset(holder: Any) {
        val subject = SingleSubject.create<Any>()
        listOf("singleSubject", "single").forEach { holder.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(holder, subject) }
    }

    /** The stand-in config asking for consent on launch (its own skips it) and naming a welcome page. */
    private fun profile(askOnLaunch: Boolean = true, privacy: (JSONObject) -> Unit = {}): UserProfile {
        val config = JSONObject(File("stubs/standin/data/v4/appconfig").readText())
        // The flag is the inverse of askOnLaunch. The privacy lambda runs afterwards, so it can
        // change or remove any key, including the prompt.
        config.getJSONObject("privacy_policy_configuration").put("skip_consent_modal_on_launch", !askOnLaunch)
        privacy(config.getJSONObject("privacy_policy_configuration"))
        // A single launch entry, "welcome", read from welcome.html in the pack. The first test
        // expects this page after the consent page closes.
        config.put("show_on_launch", JSONArray().put(JSONObject().put("identifier", "welcome").put("asset", "welcome.html").put("accept_legacy_flag", false)))
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, config.toString()).commit()
        // The config is stored before the singleton is cleared, so nonNullInstance reads this
        // test's config.
        UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return UserProfile.nonNullInstance(app).also { it.onAppConfigUpdated() }
    }

    /** The consent as the app's start makes it from the config. */
    private fun consent(profile: UserProfile): PrivacyPolicyConsent {
        val config = profile.appConfig!!
        // With no prompt this returns null and the cast below would throw. That is why the
        // no-prompt case calls createPrivacyPolicyConsent directly.
        val consent = createPrivacyPolicyConsent(config.privacyPolicyConfiguration, config.externalCmpConfig, app, AndroidVersionUtils.legacyPreferences(app))
        // Set before library() builds the coordinator and before any page sends a consent call.
        Provider.privacyPolicyConsent.set(consent)
        return consent as PrivacyPolicyConsent
    }

    /** The library screen's overlay container with the navigation that LibraryActivity joins to it. */
    private fun library(profile: UserProfile): Pair<FrameLayout, NavigationCoordinator> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }.setup()
        this.controller = controller
        val activity = controller.get()
        // The container carries the id given to FragmentPresenter, so fragments shown by the
        // presenters are placed in it.
        val container = FrameLayout(activity).apply { id = R.id.m_library_fragment_container }
        activity.setContentView(container)
        val fragmentPresenter = FragmentPresenter(R.id.m_library_fragment_container, container, activity.supportFragmentManager)
        // Serves files from pack.assetsDir. The policy page URL checked below is on localhost,
        // under /app-assets/.
        val server = NewsArticleHttpServer({ pack.assetsDir }, { null }, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.cpuExecutor)
        server.start()
        welcomeServer = server
        val welcome = WelcomeViewPresenter(
            server, AssetPackHtmlProvider.INSTANCE, container, WelcomeViewPresenter.preferences(activity),
            AndroidVersionUtils.legacyPreferences(activity), null, null, null, profile,
        )
        val coordinator = NavigationCoordinator(
            PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(fragmentPresenter, profile.appConfig),
            welcome, null, null, null, null, null, fragmentPresenter, profile, activity,
        )
        Provider.navigationCoordinator.update(activity, coordinator)
        return container to coordinator
    }

    /**
     * Runs every task queued on the main looper, so presenter work posted by a call has finished
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches only two levels: WebViews that are direct children of the container, and WebViews
     * directly inside one of its child groups.
     */
    private fun webViews(container: FrameLayout): List<WebView> =
        (0 until container.childCount).map { container.getChildAt(it) }.flatMap { child ->
            when (child) {
                is WebView -> listOf(child)
                is android.view.ViewGroup -> (0 until child.childCount).mapNotNull { child.getChildAt(it) as? WebView }
                else -> emptyList()
            }
        }

    /** What the page's mraid.js sends the app (RichieAndroidJSI.postMessage). */
    private fun post(webView: WebView, name: String, json: String) {
        (shadowOf(webView).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface).postMessage("mraid", name, json)
        // postMessage may post its work to the main looper, so the queue is drained before the
        // test reads the result.
        idle()
    }

    @Test
    fun firstStartAsksForConsentOnTheAssetPackPageThenShowsTheWelcomeView() {
        val profile = profile()
        val consent = consent(profile)
        val (container, coordinator) = library(profile)
        // As LibraryActivity's showInitialViewsFromNavigation: consent first, then the welcome view.
        coordinator.showModalPrivacyPolicyFragmentIfNeeded { coordinator.showModalWelcomeViewIfNeeded {} }
        idle()

        val page = webViews(container).single()
        val url = shadowOf(page).lastLoadedUrl
        assertTrue(url, url.matches(Regex("http://localhost:\\d+/app-assets/policy\\.html")))
        // Fetching the page over HTTP confirms that the server really serves it and that it
        // contains the consent call.
        val (status, html) = httpGet(url)
        assertEquals(200, status)
        assertTrue(html.contains("richie.setConsent"))

        // The message's strings and key list land in acceptedKeys, iabString and usString, and the
        // choice then counts as made.
        post(page, "setConsent", """{"consent":{"iabTcString":"TC-1","iabUsString":"1YNN","keys":["richie","ads"]}}""")
        assertEquals(listOf("richie", "ads"), consent.acceptedKeys)
        assertEquals("TC-1", consent.iabString)
        assertEquals("1YNN", consent.usString)
        assertFalse(consent.needsConsentChoice)

        post(page, "close", "{}")
        // The page went, the welcome page from the pack came.
        val welcome = webViews(container).single()
        // The welcome page loads its HTML off the main thread through the server's executors. The
        // loop sleeps and drains the looper until the HTML arrives or ten seconds pass; after a
        // timeout the assertion below fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(welcome).lastLoadDataWithBaseURL == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        assertTrue(shadowOf(welcome).lastLoadDataWithBaseURL.data.contains("<h1>Welcome</h1>"))
    }

    @Test
    fun theChoiceIsAskedOncePerPolicyVersionAndDecidesEachKey() {
        // Before a choice the keys accepted by default count; the stand-in skips the launch modal.
        val skipping = consent(profile(askOnLaunch = false))
        // Skipping the launch modal means no choice is needed. Only the key accepted by default
        // counts, not "ads".
        assertFalse(skipping.needsConsentChoice)
        assertTrue(skipping.hasPrivacyConsentForKey("richie"))
        assertFalse(skipping.hasPrivacyConsentForKey("ads"))

        reset(Provider.privacyPolicyConsent)
        val asking = consent(profile())
        assertTrue(asking.needsConsentChoice)
        // Setting hasConsent alone settles the choice for the current version.
        asking.hasConsent = true
        assertFalse(asking.needsConsentChoice)
        // A new policy version asks again.
        reset(Provider.privacyPolicyConsent)
        // The same config with only the prompt version changed. The earlier hasConsent does not
        // cover it.
        val newVersion = consent(profile { it.getJSONObject("privacy_policy_prompt").put("version", 2) })
        assertTrue(newVersion.needsConsentChoice)
        // Stored consent strings answer for every version: an empty key list is no consent.
        newVersion.setConsentData("TC-2", "", emptyList())
        assertFalse(newVersion.needsConsentChoice)
        assertFalse(newVersion.hasPrivacyConsentForKey("richie"))
        assertEquals(emptyList<String>(), newVersion.acceptedKeys)

        // A configuration without a prompt has no consent and no page: the launch goes on at once.
        reset(Provider.privacyPolicyConsent)
        val noPrompt = profile { it.remove("privacy_policy_prompt") }
        assertNull(createPrivacyPolicyConsent(noPrompt.appConfig!!.privacyPolicyConfiguration, null, app, AndroidVersionUtils.legacyPreferences(app)))
        val (container, coordinator) = library(noPrompt)
        var launched = false
        // With no consent object the callback runs synchronously: launched is true without
        // draining the looper, and nothing is added to the container.
        coordinator.showModalPrivacyPolicyFragmentIfNeeded { launched = true }
        assertTrue(launched)
        assertEquals(0, container.childCount)
    }

    @Test
    fun theSettingsRowOpensThePageWithTheChoiceMadeAndOnlyAWellFormedConsentCallCounts() {
        val profile = profile(askOnLaunch = false)
        val consent = consent(profile)
        val (container, coordinator) = library(profile)
        // This is the settings path. It opens the page even though the launch modal is skipped.
        coordinator.showPrivacyPolicyFragment()
        idle()
        val page = webViews(container).single()
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("/app-assets/policy.html"))

        // A body that is not valid JSON, and one without a "consent" object, are both ignored, so
        // userMadeAChoice stays false.
        post(page, "setConsent", "{")
        post(page, "setConsent", """{"keys":["ads"]}""")
        assertFalse(consent.userMadeAChoice)
        // Missing strings and keys are empty ones.
        post(page, "setConsent", """{"consent":{}}""")
        assertTrue(consent.userMadeAChoice)
        assertEquals("", consent.iabString)
        assertFalse(consent.hasConsent)
        post(page, "close", "{}")
        // Closing from this path removes the page and shows nothing in its place.
        assertEquals(0, webViews(container).size)

        coordinator.showPrivacyPolicyFragment()
        idle()
        // After a choice without consent, the page is reopened with the #no-consent fragment
        // appended to its URL.
        assertTrue(shadowOf(webViews(container).single()).lastLoadedUrl.endsWith("/app-assets/policy.html#no-consent"))
    }
}
