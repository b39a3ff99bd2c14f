/*
 * Shows a local-feed selection page, read from the asset pack, in a web view that it adds to the
 * container view. openEditorAt picks the no-feeds or editor page for the given screen and records
 * the saved id list. It then builds the wrapper, whose listener turns callback URLs into closing,
 * reopening the editor or loading localhost pages. The page's JavaScript interface returns the
 * chosen ids through onSaveIdList, which saves them, marks whether they changed and turns on
 * related push topics. Closing reports that flag to listener, and dispose removes and releases the
 * web view.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout.LayoutParams

import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.reader.Maggio

import java.io.File
import java.net.URL
import java.util.Arrays
import java.util.concurrent.Executor

/**
 * Acts as the JavaScript interface's listener, so the page can hand the chosen id list back to
 * onSaveIdList.
 */
public class LocalNewsEditorPresenter(
    private val tabGroup: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val containerView: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider,
) : LocalNewsEditorJavascriptInterface.Listener {
    private val context: Context = containerView.context
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    /**
     * The manager is reached only through get callbacks, so reads and saves happen whenever the
     * provider delivers it.
     */
    private val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> = Provider.localNewsFeedIdListManager

    /**
     * Null until openEditorAt builds it, and null again after dispose.
     */
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null

    private var fsExecutor: Executor = ExecutorPool.getFsExecutor()
    private var uiExecutor: Executor = ExecutorPool.getUiExecutor()

    /**
     * Told when the page asks to close, together with whether the saved selection differed from
     * the one at open.
     */
    public var listener: Listener? = null

    private val assetPack = AssetPackHolder.getAssetPack()

    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val userProfile = UserProfile.newInstance(context)
    /**
     * Null when there is no config provider, no push config or no user profile, and then saving
     * ids enables no topics.
     */
    private val pushNotificationSettings = getPushNotificationConfigProvider()?.pushNotificationConfig?.let { noNullsPushNotificationsConfig ->
        userProfile?.let {
            PushNotificationSettings(
                it,
                noNullsPushNotificationsConfig
            )
        }
    }

    /**
     * Snapshot of the saved ids taken in openEditorAt, used only to tell whether a save changed
     * anything.
     */
    private var initialIds: Array<String>? = null
    /**
     * Set by each save, and reset both on open and after a close is reported.
     */
    private var selectionDidChange = false

    private fun getPushNotificationConfigProvider(): IPushNotificationConfigProvider? =
        Provider.pushNotificationConfigProvider.get() as IPushNotificationConfigProvider?

    private val nativeRequestQueue: IUrlDownloadQueue
        get() =
            Provider.nativeRequestQueue.get() as IUrlDownloadQueue

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(wrapper: MraidWebViewWrapper?, file: File?) {
        // Without a file nothing is attached or loaded.
        file ?: return

        // Attach JS interface (JS -> native callbacks)
        wrapper?.webView?.addJavascriptInterface(LocalNewsEditorJavascriptInterface(this), "RichieAndroidPaywallJSI")

        // Compute baseUrl
        val baseUrl = assetPack?.assetsDir ?: return // If asset pack is missing, abort
        val die = File(baseUrl)
        val fileParent = file.parent
        if (fileParent != null) {
            // Gives the page folder relative to the assets dir, for example file:/a/ against
            // file:/a/html/ gives html/; a folder outside the assets dir comes back unchanged.
            val uri = die.toURI().relativize(File(fileParent).toURI())
            val httpPort = httpServer.listeningPort
            // Relative links in the page then resolve through the local HTTP server on its
            // listening port.
            val formattedBaseUrl = NewsArticleHttpUrlFactory.appAsset(httpPort, uri)

            // Load file content on background thread, then load into web view on UI thread
            fsExecutor.execute {
                val encoding = "UTF-8"
                val mimeType = "text/html"
                // A file that cannot be read loads as an empty page.
                val htmlContent = Helpers.loadStringFromDisk(file) ?: ""
                // Load html data
                uiExecutor.execute {
                    wrapper?.webView?.loadDataWithBaseURL(formattedBaseUrl, htmlContent, mimeType, encoding, "")
                }
            }
        }
    }

    public override fun onSaveIdList(ids: Array<String>) {
        localNewsFeedIdListManager.get { localNewsFeedIdListManager ->
            selectionDidChange = !Arrays.equals(initialIds, ids)

            localNewsFeedIdListManager.save(ids)

            // Topics are only switched on; tabs left out of the list keep their topics as they
            // were.
            ids.forEach { tabId ->
                enablePushTopicFromTabId(tabId)
            }
        }
    }

    private fun enablePushTopicFromTabId(tabId: String) {
        // Ids that match no tab in the user profile are skipped.
        val tabConfig = userProfile?.tabConfigurations?.firstOrNull { it.identifier == tabId } ?: return

        val relatedPushTopicId = tabConfig.relatedPushTopicId
        if (relatedPushTopicId != null) {
            pushNotificationSettings?.setTopicEnabled(relatedPushTopicId, true)
        }
    }

    private fun showEditor() {
        // Without an editor asset name, the error is logged and showEditor returns.
        val feedSelectionEditorFile = AssetPackHtmlFile.File(tabGroup.feedSelectionEditorHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        })

        // Reloads the editor page into the web view that is already shown, rather than building a
        // new one.
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.file(feedSelectionEditorFile))
    }

    private fun webView(file: File?): MraidWebViewWrapper {
        val wrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val view = wrapper.webView

        view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        view.background = ColorDrawable(Color.WHITE)
        view.settings.domStorageEnabled = true
        wrapper.listener = object : MraidWebViewWrapper.Listener {
            // Returns true when the URL is handled here, and false for URLs that are neither known
            // callbacks nor on localhost.
            override fun contentInterceptedByClient(url: String): Boolean {
                when (LocalNewsEditorWebViewCallbacks.onCallback(url)) {
                    LocalNewsEditorWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        // The flag is cleared after reporting, so a later close with no new save
                        // reports false.
                        listener?.onCloseButtonClicked(selectionDidChange)
                        selectionDidChange = false
                    }
                    LocalNewsEditorWebViewCallbacks.Callback.OPEN_EDITOR -> showEditor()
                    else -> if (Uri.parse(url).host == "localhost") {
                        wrapper.webView.loadUrl(url)
                    } else {
                        return false
                    }
                }
                return true
            }

            override fun onPageCommitVisible(view: WebView, url: String) {}
            override fun onProgressChanged(view: WebView, progress: Int) {}
            override fun onHideCustomView(webView: WebView) {}
            override fun onConsoleMessage(message: String) {}
            override fun onEventReceived(event: String, data: String) {
                // Events go to the processor with no extra arguments.
                webViewHttpEventProcessor.processEvent(event, data, null, null)
            }
            override fun onLinkClicked(url: String) {}
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null
            override fun onSetSwipingEnabled(enabled: Boolean) {}
            override fun onSetConsent(consentJson: String) {}
            override fun onOpenSignIn() {}
            override fun onWebViewLoadFailed(errorCode: Int, description: String, url: String) {}
            override fun onClose() {}
            override fun onShowCustomView(
                webView: WebView,
                view: View,
                callback: WebChromeClient.CustomViewCallback
            ) {
            }
            override fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                return false
            }
            override fun onWebViewLoaded(loaded: Boolean) {}
        }

        loadHtmlFile(wrapper, file)
        return wrapper
    }

    public fun dispose() {
        containerView.removeView(mraidWebViewWrapper?.webView)

        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
    }

    public fun openEditorAt(screen: Screen) {
        // Both asset names are required, even though each screen uses only one; if either is
        // missing, nothing opens.
        val feedSelectionNoFeedsFile = AssetPackHtmlFile.File(tabGroup.feedSelectionNoFeedsHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        })
        val feedSelectionEditorFile = AssetPackHtmlFile.File(tabGroup.feedSelectionEditorHTMLAsset ?: run {
            Log.error("Unable to find required html file name.")
            return
        })

        val file = when (screen) {
            Screen.EMPTY_IDS_LIST -> htmlProvider.file(feedSelectionNoFeedsFile)
            Screen.EDITOR -> htmlProvider.file(feedSelectionEditorFile)
        } ?: run {
            Log.error("Unable to find required html files.")
            return
        }

        selectionDidChange = false

        // Get saved ids
        localNewsFeedIdListManager.get {
            initialIds = it.getIds()
        }

        mraidWebViewWrapper = webView(file)
        mraidWebViewWrapper?.webView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Colour 0 is transparent, which replaces the white background set in webView().
        mraidWebViewWrapper?.webView?.setBackgroundColor(0)
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    public interface Listener {
        public fun onCloseButtonClicked(selectionChanged: Boolean)
    }
}
