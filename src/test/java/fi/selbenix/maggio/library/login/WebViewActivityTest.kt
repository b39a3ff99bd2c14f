/*
 * Drives the login web view through Robolectric. The activity is built from the intent its own
 * factory makes, and the page it loads is read back from the shadow WebView. The view's client is
 * then called directly. An ordinary page stays in the view, while a link with the app's login
 * scheme is forwarded to the app and the activity closes.
 */
package fi.selbenix.maggio.library.login

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.standalone.R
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebViewActivityTest {
    @Test
    fun loginPageHandsTheLoginLinkToTheAppAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val intent = WebViewActivity.intent(app, "http://127.0.0.1:8765/login", "Sign in")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.login_web_view)
        assertEquals("http://127.0.0.1:8765/login", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient

        // Returning false lets the WebView load the next page itself, so the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/login/next"))
        assertFalse(activity.isFinishing)

        val loginLink = app.getString(R.string.m_login_url_scheme) + "?token=abc"
        // True means the view does not load the login link; the activity starts an intent for it
        // and finishes instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, loginLink))
        val forwarded = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, forwarded.action)
        assertEquals(Uri.parse(loginLink), forwarded.data)
        // Setting the package limits the forwarded intent to this app.
        assertEquals(app.packageName, forwarded.`package`)
        assertTrue(activity.isFinishing)
    }
}
