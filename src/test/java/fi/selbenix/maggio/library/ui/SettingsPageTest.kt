package fi.selbenix.maggio.library.ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Optional
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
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
        extra.keys().forEach { config.put(it, extra.get(it)) }
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, config.toString()).commit()
        UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return UserProfile.nonNullInstance(app)
    }

    private fun openSettings(): View {
        LocaleContextHolder.configure(app, null)
        val cache = NewsCache(clock = { Date() }).apply { create() }
        val connections = object : NewsNetworkingConnectionProvider {
            override fun openConnection(url: URL) = url.openConnection()
        }
        val networking = NewsNetworking(connections, null, URL("http://127.0.0.1/"), cache) { it }
        val precacher = ManualNewsOfflinePrecacher(app, cache, networking, { null }, { emptyList() })
        Provider.settingsNewsCache.update(Optional(SettingsNewsCache(cache, precacher)))
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SettingsPageFragment.newInstance()).commitNow()
        return activity.findViewById(android.R.id.content)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Runs the main looper (frames included) until the page shows the text, for at most ten seconds. */
    private fun waitFor(root: View, text: String) {
        val deadline = System.currentTimeMillis() + 10_000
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
        waitFor(root, "Large")
        assertTrue(texts(root).containsAll(listOf("Restore purchases", "Sign in")))
        find(root, "Large")!!.performClick()
        assertEquals(1.5f, userProfile.zoomFactor)

        // The consent row (the prompt's titles) is further down the list.
        val list = root.findViewById<RecyclerView>(R.id.settings_recycler_view)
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
        waitFor(root, "Sign out")
        assertTrue("reader@example.com" in texts(root))

        find(root, "Sign out")!!.performClick()
        waitFor(root, "Sign in")
        assertFalse(userProfile.isAuthenticated)
    }
}
