/*
 * Shows an HTML paywall or meter overlay in a WebView laid over an article container, and adds,
 * reuses or removes it according to the view model's state. adjustViewsForPaywall is the entry
 * point: it either removes the overlay or calls setOverlayWithFile, which finds or creates the
 * WebView wrapper, records the view model and article for it in viewModels, wires its listener and
 * loads the HTML. The HTML is served from the local article HTTP server when one is set, or from a
 * file URI otherwise. Each finished page load pushes free-story count, products and access
 * information into the page. Actions in the page come back through the JavaScript interface or
 * through intercepted URLs, and are forwarded to Listener or paywallInfoProvider.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single
import java.io.File
import java.util.concurrent.Executor

/**
 * accessInformation is subscribed afresh on every page context update, so each load and each
 * purchase error waits on that Single.
 */
class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    internal val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {

    interface Listener {
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
        fun onPaywallMeterSignIn(parameters: Map<String, String>)
        fun onPaywallMeterSubscribe(parameters: Map<String, String>)
        fun onPaywallMeterRegister(parameters: Map<String, String>)
    }

    /**
     * Maps each overlay wrapper to the view model and article it currently shows. The shown code
     * stores only non-null pairs and drops an entry when the overlay is removed, so a wrapper
     * missing here means its events are ignored.
     */
    private val viewModels = LinkedHashMap<MraidWebViewWrapper, Pair<ViewModel, NewsArticleFeedArticle>?>()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Construction throws if UserProfile.newInstance returns null.
     */
    internal val userProfile: UserProfile = UserProfile.newInstance(context) ?: throw Exception("no userprofile")
    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor: Executor = ExecutorPool.uiExecutor

    /**
     * When this is null, setOverlayWithFile loads the HTML file directly by file URI on the
     * calling thread instead of through the server.
     */
    var httpServer: NewsArticleHttpServer? = null

    /**
     * Looked up on every access; addPaywallWebView force-unwraps it, so a missing queue throws
     * there.
     */
    private val nativeRequestQueue: IUrlDownloadQueue?
        get() {
            return Provider.nativeRequestQueue.get()
        }

    private fun addPaywallWebView(viewGroup: ViewGroup): MraidWebViewWrapper {
        val mraidWebViewWrapper = MraidWebViewWrapper(
            context,
            globalKeyValueStore,
            nativeRequestQueue!!,
        )
        val webView = mraidWebViewWrapper.webView
        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Tagging the WebView with its wrapper is how existingOverlay finds it again; without the
        // tag each call would stack a new WebView in the container.
        webView.tag = mraidWebViewWrapper
        webView.id = R.id.m_paywall_overlay_web_view
        viewGroup.addView(webView)
        return mraidWebViewWrapper
    }

    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(
        viewModel: ViewModel,
        mraidWebViewWrapper: MraidWebViewWrapper,
    ) {
        // Purchase, restore and sign-in calls from page script reach this object's Listener
        // overrides under this script name. The interface is added again each time the wrapper is
        // reconfigured.
        mraidWebViewWrapper.webView.addJavascriptInterface(PaywallJavascriptInterface(this@PaywallMeterOverlay), "RichieAndroidPaywallJSI")
        mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onEventReceived(category: String, action: String) {
                // The article is looked up when the event arrives, so after the wrapper is
                // switched to another article, events are attributed to the newest one.
                val (_, article) = viewModels[mraidWebViewWrapper] ?: return
                webViewHttpEventProcessor.processEvent(category, action, article.publisherId, null)
            }

            override fun onWebViewLoaded(adLoaded: Boolean) {
                // Runs on every finished load, with an empty product list when no purchase info
                // provider is available.
                updateHtmlContext(
                    viewModel,
                    mraidWebViewWrapper,
                    purchaseInfoProvider?.allProducts ?: emptyList(),
                )
            }

            override fun onOpenSignIn() {
                listener.onPaywallMeterSignIn(emptyMap())
            }

            override fun onClose() {}
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false
            override fun onLinkClicked(url: String) {}
            override fun shouldInterceptRequest(
                view: WebView,
                url: String,
            ): WebResourceResponse? = null

            // Always returns true, including for URLs that match no known callback. Permission
            // requests go to paywallInfoProvider, while sign-in, subscribe and register pass their
            // parsed parameters to the listener.
            override fun contentInterceptedByClient(url: String): Boolean =
                when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> {
                        handlePaywallPermissionClick(mraidWebViewWrapper)
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        listener.onPaywallMeterSignIn(callback.params)
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        listener.onPaywallMeterSubscribe(callback.params)
                        true
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        listener.onPaywallMeterRegister(callback.params)
                        true
                    }
                    else -> true
                }

            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams,
            ): Boolean {
                return false
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String, failingUrl: String) {}
            override fun onProgressChanged(view: WebView, newProgress: Int) {}
            override fun onShowCustomView(
                view: WebView,
                customView: View,
                customViewCallback: WebChromeClient.CustomViewCallback,
            ) {}
            override fun onHideCustomView(view: WebView) {}
            override fun onConsoleMessage(sourceId: String) {}
            override fun onPageCommitVisible(view: WebView, consoleMessage: String) {}
            override fun onSetConsent(consent: String) {}
            override fun onSetSwipingEnabled(enabled: Boolean) {}
        })
    }

    /**
     * Checks direct children only and returns the first wrapper-tagged view, or null when there is
     * none.
     */
    private fun existingOverlay(viewGroup: ViewGroup): MraidWebViewWrapper? {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            val tag = child.tag
            if (tag is MraidWebViewWrapper) {
                return tag
            }
        }
        return null
    }

    private fun handlePaywallPermissionClick(mraidWebViewWrapper: MraidWebViewWrapper) {
        // Does nothing for a wrapper that is not tracked, for example one already removed.
        val pair = viewModels[mraidWebViewWrapper] ?: return
        val (_, article) = pair
        paywallInfoProvider.requestMeteredAccessToArticle(article.makeArticle())
    }

    private fun removeOverlay(viewGroup: ViewGroup) {
        // The view is detached and forgotten before the wrapper is disposed, so no later event
        // lookup finds a disposed wrapper.
        existingOverlay(viewGroup)?.let {
            viewGroup.removeView(it.webView)
            viewModels.remove(it)
            it.dispose()
        }
    }

    private fun setOverlayWithFile(
        file: AssetPackHtmlFile?,
        article: NewsArticleFeedArticle,
        viewModel: ViewModel,
        viewGroup: ViewGroup,
    ) {
        // A null file leaves any existing overlay exactly as it is.
        if (file == null) return
        val existingWrapper = existingOverlay(viewGroup)
        val wrapper = existingWrapper ?: addPaywallWebView(viewGroup)
        val pair = viewModels[wrapper]
        val viewModelOld = pair?.first
        val (_, article1) = viewModels[wrapper] ?: Pair(null, null)
        // Reload happens only when the article uuid differs or the view model is not equal to the
        // stored one. For example, calling again with the same article and an equal view model
        // reloads nothing, while a new article reconfigures and reloads the same WebView.
        if (article.uuid() != article1?.uuid() || viewModelOld != viewModel) {
            viewModels[wrapper] = Pair(viewModel, article)
            configureWrapperForArticle(viewModel, wrapper)
            val server = httpServer
            if (server != null) {
                val baseUrl = NewsArticleHttpUrlFactory.articleAssets(
                    server.listeningPort,
                    article.publisherId,
                    null,
                )
                // Finding and reading the file run on the file-system executor and the load is
                // posted back to the UI executor. If the file is missing, nothing is loaded, but
                // the mapping above has already been updated.
                fsExecutor.execute {
                    val htmlFilePath: File? = AssetPackHtmlProvider.INSTANCE.file(file)
                    if (htmlFilePath == null) {
                        return@execute
                    }
                    // An unreadable file loads as an empty page.
                    val html = Helpers.loadStringFromDisk(htmlFilePath) ?: ""
                    uiExecutor.execute {
                        loadHtml(wrapper, baseUrl, html, "text/html; charset=UTF-8", "UTF-8")
                    }
                }
            } else {
                // fallback
                val htmlFilePath: File? = AssetPackHtmlProvider.INSTANCE.file(file)
                // In this branch the lookup runs synchronously on the calling thread.
                if (htmlFilePath == null) {
                    return
                }
                val contentUri = Uri.fromFile(htmlFilePath).toString()
                wrapper.webView.loadUrl(contentUri)
            }
        }
    }

    private fun loadHtml(wrapper: MraidWebViewWrapper, baseUrl: String, html: String, mimeType: String, encoding: String) {
        // The base URL lets relative asset references in the HTML resolve against the local server
        // for the article's publisher.
        wrapper.webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, "")
    }

    private fun updateHtmlContext(viewModel: ViewModel, wrapper: MraidWebViewWrapper, products: Collection<SimpleIapProduct>) {
        // No subscription handle is kept, so a pending update still runs after the overlay has
        // been removed.
        accessInformation.subscribeBy {
            PaywallHtmlContext.updateContext(wrapper, viewModel.freeStoriesLeft, products,
                it, userProfile, false, iapContext)
        }
    }

    /**
     * PAYWALL, METER_STRIP and NONE remove the overlay; the two overlay states each load their own
     * file. Any other state leaves the container untouched.
     */
    fun adjustViewsForPaywall(
        viewModel: ViewModel,
        containerView: ViewGroup,
        article: NewsArticleFeedArticle,
    ) {
        when (viewModel.state) {
            ViewModel.State.PAYWALL ->
                removeOverlay(containerView)
            ViewModel.State.PAYWALL_OVERLAY ->
                setOverlayWithFile(
                    viewModel.paywallOverlayFile,
                    article,
                    viewModel,
                    containerView,
                )

            ViewModel.State.METER_OVERLAY ->
                setOverlayWithFile(
                    viewModel.meterOverlayFile,
                    article,
                    viewModel,
                    containerView,
                )

            ViewModel.State.METER_STRIP ->
                removeOverlay(containerView)
            ViewModel.State.NONE ->
                removeOverlay(containerView)
            else -> {}
        }
    }

    /**
     * Refreshes every tracked page with the current products, marking only the one whose id
     * matches as PURCHASE_ERROR. For example, with products a and b and an error on b, each page
     * receives a unchanged and a copy of b in error state.
     */
    override fun onPurchaseError(productIdentifier: String) {
        for ((key, value) in viewModels) {
            value?.let { (viewModel, _) ->
                updateHtmlContext(
                    viewModel,
                    key,
                    purchaseInfoProvider?.allProducts.orEmpty().map {
                        if (it.id == productIdentifier) {
                            it.copy(state = SimpleIapProduct.State.PURCHASE_ERROR)
                        } else {
                            it
                        }
                    })
            }
        }
    }

    /**
     * Read on every access, so it may be null whenever no provider is registered; callers fall
     * back to an empty product list.
     */
    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.purchaseInfoProvider.get()

    /**
     * Restore requests from the page are accepted and ignored.
     */
    override fun onRestorePurchases() {
    }

    /**
     * Purchases started from page script are handed straight to the host listener with the product
     * identifier.
     */
    override fun onStartPurchase(productIdentifier: String) {
        listener.onPaywallOverlayStartPurchase(productIdentifier)
    }

    /**
     * Sign-in details sent by the page are not used here.
     */
    override fun onSignIn(email: String, userId: String, userToken: String) {
    }
}
