/*
 * Shows web content from a URL in a WebView held by a WebViewWrapper. createWebFragment packs the
 * URL, tab position, navigation source and token key into arguments, and onCreate reads them back.
 * onCreateView builds the wrapper, installs the WebView and Chrome clients and loads the page,
 * adding the current login token to the URL when a key was given. Link navigations go to the
 * universal link opener first, popups from user taps open externally, and file choosers go to
 * mediaUploadHelper. Login changes reload the page, and onDestroy unregisters the listener and
 * disposes the wrapper.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.ads.WebViewWrapper
import fi.selbenix.ads.WebViewWrapperFactory
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.googleads.GoogleAdViewProviderKt.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.SelectionItemAction

/**
 * Web view fragment, displays web content based on content url passed as an argument
 */
class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment, LoginStateProvider.Listener {
    /**
     * Null when no arguments were set, which makes loadUrl do nothing; matches also compares
     * against it.
     */
    private var contentUrl: String? = null
    override var position: Int = 0
    private var navigationSource: NavigationSource? = null
    /**
     * Name used in the URL fragment for the login token; when null, URLs load without a token.
     */
    private var urlContentTokenFragmentKey: String? = null

    /**
     * Null until onCreateView and again after onDestroy, so calls through it are skipped in those
     * phases.
     */
    private var webViewWrapper: WebViewWrapper? = null

    internal val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private fun decorateUrlIfNeeded(url: String): String {
        val loginStateProvider = Provider.loginStateProvider.get()
        val token = loginStateProvider?.getCurrentToken()
        val urlContentTokenFragmentKey = urlContentTokenFragmentKey

        if (token == null || urlContentTokenFragmentKey == null) {
            return url
        }

        val uriBuilder = Uri.parse(url).buildUpon()
        // Builder.fragment sets the whole fragment, so any fragment the URL already had is
        // replaced.
        uriBuilder.fragment("$urlContentTokenFragmentKey=$token")
        return uriBuilder.build()
            .toString()
    }

    /**
     * Force reload the web page by loading a blank page first
     */
    private fun forceReload(reloadUrl: String) {
        // A blank page loads first so that the WebView navigates away before loading the target
        // again, even when the target equals the current URL.
        webViewWrapper?.loadUrl("about:blank")
        // Posting with zero delay runs the real load on a later main-looper turn, after the blank
        // load has been issued.
        AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
            webViewWrapper?.loadUrl(reloadUrl)
        }
    }

    private fun loadUrl() {
        val contentUrl = contentUrl

        if (contentUrl != null) {
            val reloadUrl = decorateUrlIfNeeded(contentUrl)
            // A non-null current URL means a page was already shown, so the force-reload path is
            // taken; the first load goes directly.
            val existingUrl = webViewWrapper?.view?.url

            if (existingUrl != null) {
                forceReload(reloadUrl)
            } else {
                webViewWrapper?.loadUrl(reloadUrl)
            }
        }
    }

    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            contentUrl = bundle.getString(KEY_CONTENT_URL)
            position = bundle.getInt(KEY_POSITION)
            urlContentTokenFragmentKey = bundle.getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)
            // API 33 and above use the typed getter. Older versions cast the value, so a value of
            // another type gives null.
            navigationSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable(KEY_NAVIGATION_SOURCE) as? NavigationSource
            }
        }

        // Registration is paired with removal in onDestroy, so the listener lives for the whole
        // fragment lifetime and not only the view's.
        Provider.loginStateProvider.get { loginStateProvider: LoginStateProvider ->
            loginStateProvider.addLoginStateListener(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when the fragment is not attached to an activity.
        val context = activity ?: return null
        val webViewWrapper = WebViewWrapperFactory.webViewWrapper(context, null, true)

        webViewWrapper.view.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL itself. That happens only when
            // an opener exists and reports that it handled the link; otherwise the WebView
            // navigates normally.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val action = Provider.universalLinkOpener.value?.let { opener ->
                    Log.info("Trying to open URL from URL based section front: $url")

                    // Falls back to NavigationSource.UniversalLink when the arguments carried no
                    // source.
                    opener.tryToOpenUniversalLink(
                        url,
                        navigationSource ?: NavigationSource.UniversalLink,
                        null
                    ) { }
                } ?: SelectionItemAction.NOT_HANDLED

                return action != SelectionItemAction.NOT_HANDLED
            }
        }

        with(webViewWrapper.view) {
            // Multiple-window support must be on for onCreateWindow to be called for links that
            // ask for a new window.
            settings.setSupportMultipleWindows(true)
            settings.domStorageEnabled = true
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    if (isUserGesture) {
                        // Open the clicked link externally instead of creating a new window
                        view?.hitTestResult?.extra?.let {
                            CommonIntentLauncher.openUrl(it, context)
                        }
                        return false
                    }
                    // Popups not started by a user gesture get the default handling.
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }

                override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                    // The result tells the WebView whether the helper took the callback and will
                    // deliver the chosen files.
                    return mediaUploadHelper.showMediaChooserIfSupported(
                        requireContext(),
                        filePathCallback,
                        fileChooserParams
                    )
                }
            }
        }

        if (Dependencies.hasGoogleAds) {
            registerWebViewForGoogleAds(webViewWrapper.view)
        }

        // When the view is recreated, the earlier wrapper is disposed so that only one stays live.
        this.webViewWrapper?.dispose()
        this.webViewWrapper = webViewWrapper
        // Must run after the field is assigned, because loadUrl reads the wrapper from the field.
        loadUrl()
        return webViewWrapper.view
    }

    override fun onDestroy() {
        super.onDestroy()
        Provider.loginStateProvider.get { loginStateProvider ->
            loginStateProvider.removeLoginStateListener(this)
        }


        // The wrapper is disposed here rather than on view destruction, so it survives until the
        // fragment itself ends or a new view replaces it.
        webViewWrapper?.dispose()
        webViewWrapper = null
    }

    // LoginStateProvider.Listener
    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        // Any login state change reloads with the new token or none; before a view exists this
        // does nothing.
        loadUrl()
    }

    // TabConfigEquality
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Tabs are matched by content URL alone, so the position and source are ignored.
        return contentUrl == tabConfiguration.contentUrl
    }

    override fun resetScroll() {
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    companion object {
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_POSITION = "position"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"

        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: NavigationSource?,
            updateFrontTab: Boolean?,
            urlContentTokenFragmentKey: String?
        ): WebFragment {
            val fragment = WebFragment()
            // A null source or flag is left out of the bundle, while the token key is stored even
            // when null.
            fragment.arguments = Bundle().apply {
                putString(KEY_CONTENT_URL, contentUrl)
                putInt(KEY_POSITION, position)
                navigationSource?.let {
                    putParcelable(KEY_NAVIGATION_SOURCE, it)
                }
                updateFrontTab?.let {
                    putBoolean(KEY_UPDATE_FRONT_TAB, it)
                }
                putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)
            }


            return fragment
        }
    }
}
