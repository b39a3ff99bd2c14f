/*
 * Checks the top bar that setupTopBarInView builds from a top_bar config patched into the stored
 * profile. Clicks on the listed share, bookmark and downloads buttons run the caller's callbacks
 * in click order. The bookmark's tint follows the toggle state passed in. The unlisted settings
 * button is hidden. A second setup of the same view then switches the bookmark's tint.
 */
package fi.selbenix.maggio.library.ui

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The top bar with buttons: the share, bookmark and downloads buttons that a caller lists run
 * the actions it hands in, the bookmark shows its toggle state in the configured colours, and a
 * configured button that the caller does not list stays hidden.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TopBarButtonsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Reads the config file from disk and overwrites the top bar's share, bookmark and
     * actions_menu entries. It stores the whole JSON under UserProfile.WHO_AM_I and rebuilds the
     * profile from it. The result is the topBarConfig parsed from this patched JSON.
     */
    private fun topBarConfig() = run {
        val config = JSONObject(File("stubs/standin/data/v4/appconfig").readText())
        config.getJSONObject("top_bar")
            .put("share", JSONObject("""{"icon": "Share", "icon_colors": "333333"}"""))
            .put("bookmark", JSONObject("""{"selected": {"icon": "Saved", "icon_colors": "FF0000"}, "unselected": {"icon": "Save", "icon_colors": "00FF00"}}"""))
            .put("actions_menu", JSONObject("""{"icon": "Downloads", "icon_colors": "333333"}"""))
        // commit writes synchronously, so the patched JSON is in preferences before the profile is
        // rebuilt two lines below.
        AndroidVersionUtils.legacyPreferences(app).edit().putString(UserProfile.WHO_AM_I, config.toString()).commit()
        // Nulling the static instance field drops any profile cached by an earlier test; without
        // this, nonNullInstance could return a profile built from an older config.
        UserProfile::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // appConfig!! throws if the rebuilt profile holds no app config.
        UserProfile.nonNullInstance(app).appConfig!!.topBarConfig
    }

    @Test
    fun `listed buttons run their caller's actions and the bookmark shows its state`() {
        LocaleContextHolder.configure(app, null)
        val topBarConfig = topBarConfig()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.AppTheme) }.setup().get()
        val bar = LayoutInflater.from(activity).inflate(R.layout.m_buttons_tabbar_content, null)
        val ran = mutableListOf<String>()
        val buttons = listOf(TopBarButtonIds.SHARE, TopBarButtonIds.BOOKMARK, TopBarButtonIds.DOWNLOADS)

        // Every listed id maps to a callback that appends that id, so ran lists ids in the order
        // their buttons are clicked; the bookmark starts toggled on.
        setupTopBarInView(bar, topBarConfig, buttons, TopBarTitleMode.Hidden,
            toggleState = mapOf(TopBarButtonIds.BOOKMARK to true),
            callbacks = buttons.associateWith { id -> { ran.add(id); Unit } })
        bar.findViewById<View>(R.id.m_appbar_share_button).performClick()
        bar.findViewById<View>(R.id.m_appbar_bookmark_button).performClick()
        bar.findViewById<View>(R.id.m_appbar_downloads_button).performClick()
        // Equal only if each click ran its own callback exactly once, in the order share,
        // bookmark, downloads.
        assertEquals(buttons, ran)
        val bookmark = bar.findViewById<ImageButton>(R.id.m_appbar_bookmark_button)
        // Toggled on, the bookmark takes the selected entry's colour: the config's six-digit
        // "FF0000" comes back with full alpha as 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), bookmark.imageTintList!!.defaultColor)
        // Settings is in the layout but not in the buttons list, so the bar sets it to GONE.
        assertEquals(View.GONE, bar.findViewById<View>(R.id.m_appbar_settings_button).visibility)

        // Setting up the same view again, with no callbacks and the bookmark off, retints the
        // existing button; bookmark still refers to that view.
        setupTopBarInView(bar, topBarConfig, buttons, TopBarTitleMode.Hidden,
            toggleState = mapOf(TopBarButtonIds.BOOKMARK to false))
        // The unselected entry's "00FF00" is now the tint, as 0xFF00FF00.
        assertEquals(0xFF00FF00.toInt(), bookmark.imageTintList!!.defaultColor)
    }
}
