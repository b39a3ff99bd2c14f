/*
 * Each test stores a config with extra keys and rebuilds UserProfile. openSettings() then builds a
 * NewsCache, NewsNetworking and a precacher, puts a SettingsNewsCache in Provider, and adds
 * SettingsPageFragment to a themed activity. The helpers read the page only as visible text. texts
 * collects the text of visible TextViews depth-first, find returns the first visible TextView with
 * exactly the given text, and scrollTo and waitFor pump the main looper until a text shows. Tests
 * click rows by their text and check UserProfile state, files, or the Intents recorded on the
 * application's shadow.
 */
package fi.selbenix.maggio.library.ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Optional
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingConnectionProvider
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Date

/** The settings page as the settings tab shows it, over the stand-in app config. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsPageTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The stand-in config with these keys added, stored as a downloaded one is. */
    private fun profile(extra: JSONObject): UserProfile {
        val config = JSONObject(File("stubs/standin/data/v4/appconfig").readText())
        // Each extra key replaces the top-level key as a whole. A privacy_policy_configuration
        // passed here replaces the entire object; it is not merged.
        extra.keys().forEach { config.put(it, extra.get(it)) }
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, config.toString()).commit()
        // The config is stored before the singleton is cleared, so nonNullInstance reads this
        // test's config.
        UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return UserProfile.nonNullInstance(app)
    }

    private lateinit var activity: AppCompatActivity

    private fun openSettings(): View {
        LocaleContextHolder.configure(app, null)
        // create() runs before the cache is handed to networking and the precacher.
        val cache = NewsCache(clock = { Date() }).apply { create() }
        val connections = object : NewsNetworkingConnectionProvider {
            override fun openConnection(url: URL) = url.openConnection()
        }
        val networking = NewsNetworking(connections, null, URL("http://127.0.0.1/"), cache) { it }
        val precacher = ManualNewsOfflinePrecacher(app, cache, networking, { null }, { emptyList() })
        // Set before the fragment is added, so the cache is in Provider when the page is built.
        Provider.settingsNewsCache.update(Optional(SettingsNewsCache(cache, precacher)))
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        activity = controller.setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SettingsPageFragment.newInstance()).commitNow()
        // The content root holds only the fragment's views, so texts and find search just the
        // page.
        return activity.findViewById(android.R.id.content)
    }

    private fun texts(view: View): List<String> = when {
        // An invisible view hides its whole subtree: a visible TextView inside a GONE group is not
        // collected.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        // A TextView is tested before the ViewGroup case, and children are searched in order, so
        // the first match in layout order wins.
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Scrolls the settings list row by row until the page shows the text (a row below the first screen). */
    private fun scrollTo(root: View, text: String) {
        val list = root.findViewById<RecyclerView>(R.id.settings_recycler_view)
        // One position at a time with 50 ms of looper time each, so the new rows are bound before
        // the check. It stops at the first position where the text shows.
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (text in texts(root)) return
        }
        throw AssertionError("\"$text\" not in the list")
    }

    /** Runs the main looper (frames included) until the page shows the text, for at most ten seconds. */
    private fun waitFor(root: View, text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass advances the looper clock by 20 ms and sleeps 5 ms. That lets work done off
        // the main thread post its result before the next read.
        while (texts(root).none { it == text }) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("\"$text\" not shown in ${texts(root)}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun rowsFollowTheConfigAndAZoomChoiceIsStored() {
        val userProfile = profile(
            JSONObject()
                .put("maggio_enabled", true)
                .put("user_zoom_adjust_enabled", true)
                .put(
                    "privacy_policy_configuration",
                    JSONObject().put(
                        "privacy_policy_prompt",
                        JSONObject().put("title", "Your privacy").put("change_button_title", "Change consent")
                            .put("file_name", "consent.html").put("version", 1),
                    ),
                ),
        )
        val root = openSettings()
        // "Large" is one of the zoom options. Clicking it stores 1.5 as the profile's zoom factor.
        waitFor(root, "Large")
        assertTrue(texts(root).containsAll(listOf("Restore purchases", "Sign in")))
        find(root, "Large")!!.performClick()
        assertEquals(1.5f, userProfile.zoomFactor)

        // The consent row (the prompt's titles) is further down the list.
        val list = root.findViewById<RecyclerView>(R.id.settings_recycler_view)
        // Jumping to the last position brings the bottom rows, where the consent row sits, into
        // layout.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor(root, "Change consent")
        assertTrue("Your privacy" in texts(root))
    }

    @Test
    fun signingInElsewhereAndOutOnThePageRebuildTheSignInRow() {
        val userProfile = profile(JSONObject())
        val root = openSettings()
        waitFor(root, "Sign in")

        // The web login stores the authorization and the user's name; the page follows the name.
        userProfile.setBasicAuthorization("Basic cmVhZGVy")
        userProfile.setUserName("reader@example.com")
        // The page rebuilds the row when the profile changes, showing "Sign out" and the stored
        // user name.
        waitFor(root, "Sign out")
        assertTrue("reader@example.com" in texts(root))

        find(root, "Sign out")!!.performClick()
        waitFor(root, "Sign in")
        // Signing out on the page clears the profile's authentication, and the row reads "Sign in"
        // again.
        assertFalse(userProfile.isAuthenticated)
    }

    @Test
    fun choosingTheMemoryCardAsksFirstThenWipesTheIssuesAndRestarts() {
        // A mounted removable SD card, so the page offers the data storage choice.
        val card = app.getExternalFilesDirs(null).first()
        ShadowEnvironment.setExternalStorageRemovable(card, true)
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED)
        val userProfile = profile(JSONObject())
        // Starting from internal storage makes choosing the card a change of location.
        userProfile.setStorageLocation(StorageOption.INTERNAL)
        // The issues folder of the chosen location is wiped before the restart.
        val issue = File(DataStorage.issuesCacheDir(app, StorageOption.EXTERNAL), "1/page.jpg")
        issue.parentFile!!.mkdirs()
        issue.writeText("x")
        val root = openSettings()
        waitFor(root, "Sign in")
        scrollTo(root, "Memory card")

        // Cancelling keeps the internal storage and the page selects it again, so the card can be
        // chosen anew.
        find(root, "Memory card")!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Half a second of looper time lets the dismissal run before the stored location is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(StorageOption.INTERNAL, userProfile.storageLocation())

        find(root, "Memory card")!!.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(confirm.isShowing)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, the location is external, the file is deleted, and the next started
        // activity is the ProcessPhoenix restart.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StorageOption.EXTERNAL, userProfile.storageLocation())
        assertFalse(issue.exists())
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(ProcessPhoenix::class.java.name, restart.component!!.className)
    }

    @Test
    fun anExtraLinkDebugInfoAndTheVersionRowOpenTheirTargets() {
        // A button of type external_url in an extra group. Clicking it must start ACTION_VIEW with
        // this URL.
        val link = JSONObject().put("title", "Help").put("type", "external_url").put("url", "https://help.example.com/faq")
        profile(
            JSONObject().put(
                "settings_view",
                JSONObject().put(
                    "extra_groups",
                    org.json.JSONArray().put(JSONObject().put("title", "Support").put("buttons", org.json.JSONArray().put(link))),
                ),
            ),
        )
        // The alpha flag and the debug info provider are process-wide; the finally block restores
        // both even when an assertion fails.
        AlphaBuildSettings.setIsAlphaBuild(true)
        val provider = AppDebugInfoProvider({ app }, "agent", null)
        AppDebugInfoProviderHolder.setAppDebugInfoProvider(provider)
        try {
            val root = openSettings()
            waitFor(root, "Sign in")
            val started = shadowOf(app)

            scrollTo(root, "Help")
            find(root, "Help")!!.performClick()
            val opened = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://help.example.com/faq", opened.dataString)

            scrollTo(root, "Send debug information")
            find(root, "Send debug information")!!.performClick()
            // The chooser wraps a SEND intent whose text extra must not be blank.
            val chooser = started.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.isNotBlank())

            val list = root.findViewById<RecyclerView>(R.id.settings_recycler_view)
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The version row's full text is only known at run time, so it is found by its prefix
            // and clicked by that text.
            texts(root).first { it.startsWith("Version ") }.let { version -> find(root, version)!!.performClick() }
            val legal = started.nextStartedActivity
            assertEquals(LegalInformationActivity::class.java.name, legal.component!!.className)
            // Building LegalInformationActivity from the captured intent checks that the screen it
            // opens really shows license text.
            val notices = Robolectric.buildActivity(LegalInformationActivity::class.java, legal).setup().get()
            assertTrue(texts(notices.findViewById(android.R.id.content)).any { "Apache License" in it })
        } finally {
            AlphaBuildSettings.setIsAlphaBuild(false)
            AppDebugInfoProviderHolder.setAppDebugInfoProvider(null)
        }
    }
}
