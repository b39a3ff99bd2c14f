/*
 * Shows an HTML privacy policy page from the asset pack inside a WebView, served through a local
 * HTTP server that the fragment starts itself. newInstance stores the file name and closeable flag
 * as arguments; onCreate reads them, and onCreateView starts the server, wraps the WebView for
 * MRAID, attaches a consent listener and loads the page. A missing file name, an unexpected root
 * layout or a missing asset file does not close the fragment right away. It only sets a flag, and
 * onResume later posts the close. The server started in onCreateView is stopped in onDestroy.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.Maggio

import java.util.concurrent.Executors

public class PrivacyPolicyFragment : Fragment() {
    /**
     * When false, the toolbar is hidden and the root and WebView backgrounds are made transparent.
     */
    private var closeable: Boolean = false
    private var filename: String? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var mraidConsentListener: MraidConsentListener? = null
    /**
     * Set by closeAfterViewCreated and read in onResume, which performs the actual close.
     */
    private var closeAfterViewCreated = false
    /**
     * Returns CreationExtras.Empty, so view models built by the default factory get no extras from
     * this fragment.
     */
    public override val defaultViewModelCreationExtras: CreationExtras get() {
        return CreationExtras.Empty
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the name is missing, the early return skips reading the closeable flag, so it stays
        // false.
        filename = arguments?.getString(POLICY_FILE_NAME_KEY)
        if (filename == null) {
            closeAfterViewCreated()
            return
        }
        closeable = arguments?.getBoolean(CLOSEABLE_KEY) == true
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(
            R.layout.m_closeable_webview_with_toolbar,
            container,
            false
        )
        val linearLayout: LinearLayout? = rootView as? LinearLayout
        if (linearLayout == null) {
            closeAfterViewCreated()
            return null
        }
        val fileName: String? = filename
        // Returns the empty layout rather than null, so the fragment still has a view when the
        // deferred close runs.
        if (fileName == null || AssetPackHtmlProvider.INSTANCE.file(AssetPackHtmlFile.File(fileName)) == null) {
            closeAfterViewCreated()
            return linearLayout
        }
        // Without a factory or provider, a lambda returning null is used instead.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        val server: NewsArticleHttpServer = NewsArticleHttpServer(
            { AssetPackHolder.getAssetPack()?.assetsDir },
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        )
        // Stops any server from an earlier onCreateView call on this instance, so only one server
        // per fragment stays running.
        httpServer?.stop()
        httpServer = server
        server.start()
        // Both values passed with !! below must be non-null. That requires an attached context and
        // a native request queue from Provider.
        val keyValueStore: KeyValueStore? = context?.let {
            Maggio.getGlobalKeyValueStore(it)
        }
        val wrapper: MraidWebViewWrapper = MraidWebViewWrapper(
            requireContext(),
            keyValueStore!!,
            nativeRequestQueue!!
        )
        val webView: android.webkit.WebView = wrapper.getWebView()
        mraidWebViewWrapper = wrapper
        webView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        linearLayout.addView(webView)
        // A consent object of any other PrivacyPolicyConsentInterface type is treated as null.
        val consent: PrivacyPolicyConsent? = privacyPolicyConsent as? PrivacyPolicyConsent
        // The page is addressed through the local server's listening port.
        var url: String = NewsArticleHttpUrlFactory.appAsset(
            httpServer?.listeningPort ?: 80,
            fileName
        )
        // A hash is added only when there is no consent object or the user already chose. For
        // example, userMadeAChoice=true with hasConsent=false gives "#no-consent", a null consent
        // also gives "#no-consent", and userMadeAChoice=false leaves the URL bare.
        if (consent == null || consent.userMadeAChoice) {
            val consentHash: String = if (consent != null &&
                consent.hasConsent
            ) {
                "has-consent"
            } else {
                "no-consent"
            }
            url = "$url#$consentHash"
        }
        webView.getSettings().setDomStorageEnabled(true)
        // The wrapper reports to this listener, which gets the consent object and a callback that
        // closes the fragment.
        val consentListener: MraidConsentListener = MraidConsentListener(consent) {
            close()
        }
        mraidConsentListener = consentListener
        wrapper.setListener(consentListener)
        // Every link the page navigates to is handed to CommonIntentLauncher and blocked in the
        // WebView. When the fragment is detached, the link is only blocked.
        webView.setWebViewClient(object : WebViewClient() {
            public override fun shouldOverrideUrlLoading(
                view: android.webkit.WebView,
                url: String
            ): Boolean {
                val context: Context = getContext() ?: return true
                CommonIntentLauncher.openUrl(url, context)
                return true
            }
        })
        val button: Button = rootView.findViewById(R.id.m_closeable_webview_close_button)
        val toolbar: Toolbar = rootView.findViewById(R.id.m_closeable_webview_toolbar)
        // Only a closeable fragment shows the close button, with text from the locale context.
        if (closeable) {
            button.setVisibility(View.VISIBLE)
            button.setText(localeContext.getString(R.string.ui_close_button))
            button.setOnClickListener {
                close()
            }
        } else {
            toolbar.setVisibility(View.GONE)
            rootView.setBackgroundColor(Color.TRANSPARENT)
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
        // The page is loaded last, after the client, listener and settings are in place, so the
        // first navigation already uses them.
        webView.loadUrl(url)
        return rootView
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The server is stopped here rather than with the view, so it outlives view recreation
        // until onCreateView replaces it.
        httpServer?.stop()
    }

    public override fun onResume() {
        super.onResume()
        if (closeAfterViewCreated) {
            // Posting with zero delay runs the close after onResume returns, once the fragment is
            // fully resumed.
            AndroidVersionUtils.currentLooperHandler().postDelayed(0L) { close() }
        }
    }

    private fun close() {
        // Does nothing if no navigation coordinator is provided.
        navigationCoordinator?.closeFragment(this)
    }

    private fun closeAfterViewCreated() {
        closeAfterViewCreated = true
    }

    private val navigationCoordinator: NavigationCoordinator?
        get() {
            return Provider.navigationCoordinator.value
        }

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() {
            return Provider.privacyPolicyConsent.get()
        }

    private val nativeRequestQueue: IUrlDownloadQueue?
        get() {
            return Provider.nativeRequestQueue.get()
        }

    public companion object {
        private const val POLICY_FILE_NAME_KEY: String = "POLICY_FILE_NAME_KEY"

        private const val CLOSEABLE_KEY: String = "CLOSEABLE_KEY"

        /**
         * Storing the values in the arguments bundle, rather than in fields, keeps them when the
         * system recreates the fragment.
         */
        public fun newInstance(fileName: String, closeable: Boolean): PrivacyPolicyFragment {
            val arguments: Bundle = Bundle()
            arguments.putString(POLICY_FILE_NAME_KEY, fileName)
            arguments.putBoolean(CLOSEABLE_KEY, closeable)
            val fragment: PrivacyPolicyFragment = PrivacyPolicyFragment()
            fragment.setArguments(arguments)
            return fragment
        }
    }
}
