/*
 * Shows a web login page and catches the moment it navigates to the app's login scheme. onCreate
 * loads the url extra into a WebView with JavaScript enabled. Its client intercepts every URL that
 * starts with the m_login_url_scheme string. onLoginUrlDetected then sends that URL again as a
 * view intent limited to this app and closes the screen.
 */
package fi.selbenix.maggio.library.login.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity

class WebViewActivity : OrientationControlActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(KEY_TITLE)

        setContentView(R.layout.m_activity_web_login)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById(R.id.login_web_view)

        val loginUrlScheme = getString(R.string.m_login_url_scheme)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true stops the WebView from loading the login URL, while any other URL
                // returns false and loads normally.
                if (url != null && url.startsWith(loginUrlScheme)) {
                    this@WebViewActivity.onLoginUrlDetected(url)
                    return true
                }

                return false
            }
        }

        // The elvis fallback covers a missing url extra, because getStringExtra returns null in
        // that case.
        webView.loadUrl(intent.getStringExtra(KEY_URL) ?: "")
    }

    private fun onLoginUrlDetected(url: String) {
        intent.data = Uri.parse(url)
        // The app's own link handler (the launch screen) signs in with the link's token or credentials.
        startActivity(Intent(Intent.ACTION_VIEW, intent.data).setPackage(packageName))
        // Finishing removes the web page from the back stack once the link has been passed on.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"

        /**
         * Build the start intent with this method so that the extra keys match what onCreate
         * reads. The title may be null.
         */
        @JvmStatic
        fun intent(context: Context, url: String, title: String?): Intent =
                Intent(context, WebViewActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    putExtra(KEY_URL, url)
                    putExtra(KEY_TITLE, title)
                }
    }
}
