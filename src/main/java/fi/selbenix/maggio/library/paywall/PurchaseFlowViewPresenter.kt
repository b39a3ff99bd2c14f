/*
 * Shows a purchase flow as HTML in an MRAID web view inside a container view, and keeps the page's
 * context in step with in-app purchase and entitlement changes. presentView stores the article and
 * injection context, then builds the web view through webView(), which wires page callbacks and
 * loads the first screen. With an HTTP server port, the file is read on the file-system executor
 * and loaded on the UI executor against a local server base URL; without one, it is loaded as a
 * file URL. Page actions arrive through contentInterceptedByClient and the JavaScript interface
 * listener methods. These set state and call updateHtmlContext, which pushes an injection script
 * and access information into the page. dispose tears the view down, completes any pending request
 * and clears subscriptions; it also runs when the HTML cannot be found.
 */
package fi.selbenix.maggio.library.paywall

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
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.generateMraidInjectionContext
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID
import java.util.concurrent.Executor

/**
 * A null httpServerPort makes screens load from file URLs instead of the local server. The
 * constructor throws when no user profile exists. It is registered as the JavaScript interface
 * listener and is handed to PaywallHtmlContext through iapContext as the purchase error listener.
 */
class PurchaseFlowViewPresenter @JvmOverloads internal constructor(
    private val httpServerPort: Int? = null,
    private val htmlProvider: AssetPackHtmlProvider,
    private val initialHtmlFile: AssetPackHtmlFile,
    private val containerView: ViewGroup,
    internal val paywall: NewsPaywall?,
    internal val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    val initialContext: String = "",
    private val configuration: Configuration = Configuration(),
    internal val mediaUploadHelper: WebViewMediaUploadHelper? = null,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {
    /**
     * When handleActionsAsUniversalLinks is set and an opener exists, SignIn, Register and
     * Subscribe are passed to the universal link opener instead of loading the built-in screens.
     * isNestedScrollView is handed to MraidWebViewWrapper.
     */
    data class Configuration(
        val handleActionsAsUniversalLinks: Boolean = false,
        val isNestedScrollView: Boolean = false,
    )

    /**
     * Host callbacks. onRestorePurchases and onStartPurchase come from the JavaScript interface.
     * onCloseButtonClicked comes from ReturnToFrontPage and from the wrapper's onClose.
     * onCloseViewRequest and onResetMeterClicked come from the matching page callbacks.
     */
    interface Listener {
        fun onRestorePurchases()
        fun onCloseButtonClicked()
        fun onStartPurchase(productIdentifier: String)
        fun onResetMeterClicked()
        fun onCloseViewRequest()
    }

    /**
     * uuid keys the registration in InjectionContextProvider.contexts and forms the
     * injectionContext-<uuid>/ path segment. additionalContext is overwritten with the params of
     * each intercepted page callback.
     */
    interface InjectionContext {
        val uuid: UUID
        val context: Map<String, Any?>
        var additionalContext: Map<String, String>
    }

    /**
     * Only UNKNOWN lets a finished page load refresh the page context. RESTORING changes how an
     * entitlement success is pushed. A failed entitlement update returns the state to UNKNOWN.
     */
    internal enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING,
    }

    /**
     * context is fixed to the map given at construction, so later assignments to additionalContext
     * do not change it. Each instance gets its own random uuid.
     */
    class InjectionContextDefault(
        additionalContext: Map<String, String> = mapOf()
    ) : InjectionContext {
        override val uuid: UUID = UUID.randomUUID()
        override val context = additionalContext
        override var additionalContext = additionalContext
    }

    class InjectionContextEdition(
        val edition: Edition? = null,
        additionalContext: Map<String, String> = mapOf()
    ) : InjectionContext {
        override val uuid: UUID = UUID.randomUUID()
        /**
         * Rebuilt on every read, so it reflects the current additionalContext. additionalContext
         * is put last and wins on clashing keys. For example, an additional "issue" entry replaces
         * the nested issue map. With no edition and an empty map the result is empty, and
         * loadHtmlFile then registers nothing.
         */
        override val context
            get() = mutableMapOf<String, Any?>().also { allContext ->
                edition?.also { edition ->
                    val issue = mutableMapOf<String, Any?>()
                    issue["IssueName"] = edition.title
                    issue["ProductTag"] = edition.productTag
                    issue["ProductName"] = edition.productName
                    issue["IssueGuid"] = edition.id
                    issue["Organization"] = edition.organizationTag
                    allContext["issue"] = issue
                }
                allContext.putAll(additionalContext)
            }

        override var additionalContext = additionalContext
    }

    class InjectionContextCatalogEntry(
        val catalogEntry: CatalogEntry? = null,
        additionalContext: Map<String, String> = mapOf()
    ) : InjectionContext {
        override val uuid: UUID = UUID.randomUUID()
        /**
         * The map holds non-null values, so Product and Organization are left out when the catalog
         * entry has none, rather than stored as null.
         */
        override val context
            get() = mutableMapOf<String, Any>().also { allContext ->
                catalogEntry?.also { catalogEntry ->
                    val issue = mutableMapOf<String, Any>()
                    issue["IssueName"] = catalogEntry.name
                    issue["ProductTag"] = catalogEntry.productTag
                    issue["ProductName"] = catalogEntry.productName
                    catalogEntry.product?.also { issue["Product"] = it }
                    issue["IssueGuid"] = catalogEntry.guid
                    catalogEntry.organizationTag?.also { issue["Organization"] = it }
                    allContext["issue"] = issue
                }
                allContext.putAll(additionalContext)
            }

        override var additionalContext = additionalContext
    }

    /**
     * Read once when a web view is built. Page callbacks handled there keep the listener that was
     * set at that moment. onClose and the JavaScript interface methods read the current value on
     * each call.
     */
    var listener: Listener? = null

    private val context: Context = containerView.context

    /**
     * Local overlay of product states written by subscriptionProductsWithModifiedProduct. It keeps
     * a pending or failed purchase visible until the provider reports the product as purchased.
     */
    private var iapProducts: List<SimpleIapProduct>? = null

    private var articleContext: NewsArticleIdentification? = null

    private var injectionContext: InjectionContext? = null

    private val logOutInteractor = LogOutInteractor(context)
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)

    internal val webViewHttpEventProcessor = WebViewHttpEventProcessor()

    /**
     * Read from Provider on each access and may be null. webView() requires it and throws
     * IllegalArgumentException when it is absent.
     */
    private val nativeRequestQueue: IUrlDownloadQueue?
        get() = Provider.nativeRequestQueue.get()

    /**
     * Construction fails with an exception if no profile can be created for the container's
     * context.
     */
    internal val userProfile = UserProfile.newInstance(containerView.context) ?: throw Exception("no userprofile")

    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.entitlementsProvider.get()

    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.purchaseInfoProvider.get()

    internal val universalLinkOpener: IUniversalLinkOpener?
        get() = Provider.universalLinkOpener.value

    private val userTokenGateway: TokenGateway?
        get() = Provider.tokenGateway.get()


    /**
     * Set by presentView. complete() finishes it once and then clears it, so later calls do
     * nothing.
     */
    private var requestCompletable: RequestCompletable? = null

    private var state = State.UNKNOWN

    private var mraidWebViewWrapper: MraidWebViewWrapper? = null

    private val screenTracker: ScreenTracker = ScreenTrackerHolder.screenTracker

    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val uiExecutor: Executor = ExecutorPool.uiExecutor

    private val disposeBag = CompositeDisposable()

    /**
     * Any product update from the IAP context re-pushes the page context with freshly merged
     * products.
     */
    init {
        iapContext?.onUpdateIapProductsCallback = { updateHtmlContext() }
    }

    /**
     * Merges the provider's products with the local overlay by id. A product the provider marks
     * PURCHASED is always taken as is. Otherwise a cached entry with the same id wins. For
     * example, if the provider has B not purchased and the cache has B as PURCHASING, the result
     * is B PURCHASING. The result is empty when there is no provider or it has no products.
     */
    private fun iapProducts(): List<SimpleIapProduct> {

        return purchaseInfoProvider?.allProducts?.map { iapProduct ->

            fun SimpleIapProduct.isPurchased() =
                state == SimpleIapProduct.State.PURCHASED

            return@map when {
                iapProduct.isPurchased() -> iapProduct
                else -> this.iapProducts?.firstOrNull { it.id == iapProduct.id } ?: iapProduct
            }

        } ?: listOf()
    }

    /**
     * Registers the JavaScript bridge on every load, then picks the load path. The injection
     * context is only used on the server path.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(
        webViewWrapper: MraidWebViewWrapper?,
        htmlFile: AssetPackHtmlFile,
        publisherId: String?,
        contentHash: String?,
        injectionContext: InjectionContext?,
    ) {

        webViewWrapper?.webView?.addJavascriptInterface(
            PaywallJavascriptInterface(this),
            "RichieAndroidPaywallJSI"
        )

        httpServerPort?.let { httpServerPort ->

            val injectionContextPath =
                injectionContext?.takeIf { it.context.isNotEmpty() }?.also {
                    InjectionContextProvider.contexts[it.uuid.toString()] = it
                }?.run { "injectionContext-$uuid/" }
                    ?: ""

            // With a publisher id, the base URL points at that article's assets; otherwise it
            // points at app assets. Either way, the page's relative requests resolve against the
            // local server.
            val htmlFileUrl =
                if (publisherId != null) {
                    NewsArticleHttpUrlFactory.articleAssets(
                        httpServerPort = httpServerPort,
                        publisherId = publisherId,
                        contentHash = contentHash,
                        injectionContextPath = injectionContextPath,
                    )
                }
                else {
                    NewsArticleHttpUrlFactory.appAssets(
                        httpServerPort = httpServerPort,
                        injectionContextPath = injectionContextPath,
                    )
                }

            // Disk reading happens off the UI thread. The result is handed back to the UI
            // executor, because web view calls belong there.
            fsExecutor.execute { loadHtmlFileInBackground(htmlFile, webViewWrapper, htmlFileUrl, "text/html", "UTF-8") }

        } ?: run {
            // Without a server, the file is loaded directly. A missing file tears down the whole
            // flow and removes the view.
            val htmlFile = htmlProvider.file(htmlFile)
            if (htmlFile != null) {
                webViewWrapper?.webView?.loadUrl(htmlFile.toFileUrl())
            } else {
                dispose(true)
            }
        }
    }

    private fun loadHtmlFileInBackground(
        htmlFile: AssetPackHtmlFile,
        webViewWrapper: MraidWebViewWrapper?,
        htmlFileUrl: String,
        mimeType: String,
        encoding: String,
    ) {
        // Null when the provider has no file for this screen.
        val html = htmlProvider.file(htmlFile)?.let(Helpers::loadStringFromDisk)
        uiExecutor.execute { loadHtmlFileOnUi(html, webViewWrapper, htmlFileUrl, mimeType, encoding) }
    }

    private fun loadHtmlFileOnUi(
        html: String?,
        webViewWrapper: MraidWebViewWrapper?,
        htmlFileUrl: String,
        mimeType: String,
        encoding: String,
    ) {
        when {
            // The server URL is used as base so that the page's origin and relative links point at
            // it. The history URL is empty. Null html means the file was missing, and the flow is
            // disposed with its view removed.
            html != null -> webViewWrapper?.webView?.loadDataWithBaseURL(htmlFileUrl, html, mimeType, encoding, "")
            else -> dispose(true)
        }
    }

    /**
     * The three loaders reuse the current wrapper. After dispose it is null, so no web view calls
     * are made.
     */
    internal fun loadRegisterScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.Register, publisherId, contentHash, injectionContext)
    }

    internal fun loadSignInScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.SignInScreen, publisherId, contentHash, injectionContext)
    }

    internal fun loadSubscribeScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.PaywallScreen, publisherId, contentHash, injectionContext)
    }

    /**
     * Replaces the product with the matching id by a new instance carrying only the id and the
     * given state, and stores the list as the overlay. For example, [A, B] with "B" and PURCHASING
     * gives [A, B(PURCHASING)]. An id absent from the provider's list changes nothing.
     */
    private fun subscriptionProductsWithModifiedProduct(
        productIdentifier: String,
        productState: SimpleIapProduct.State
    ): List<SimpleIapProduct> =
        iapProducts().map { iapProduct ->

            when (iapProduct.id) {
                productIdentifier -> SimpleIapProduct(id = productIdentifier, state = productState)
                else -> iapProduct
            }
        }.also { iapProducts = it }

    /**
     * Pushes the current state into the page. The default product list is computed at call time.
     * It returns early without a web view. Otherwise it zips the generated injection script with
     * the access string. On success it evaluates the script first and then updates the paywall
     * context, with 0 free articles when there is no paywall. A failure of either source is only
     * logged.
     */
    private fun updateHtmlContext(
        subscriptionProducts: List<SimpleIapProduct> = iapProducts(),
        isRestoring: Boolean = false
    ) {
        fun MraidWebViewWrapper.updateContext(articleAccess: String) =
            PaywallHtmlContext.updateContext(
                webViewWrapper = this,
                articleCount = paywall?.numberOfRemainingFreeArticles ?: 0,
                subscriptionProducts = subscriptionProducts,
                articleAccess = articleAccess,
                userProfile = userProfile,
                isRestoring = isRestoring,
                purchaseErrorListener = iapContext
            )

        // The wrapper is captured here, so the success callback targets the one that existed when
        // the update started.
        val mraidWebViewWrapper = mraidWebViewWrapper ?: return

        val publisherId = articleContext?.publisherId
        val contentHash = articleContext?.contentHash
        // Null when presentView received no injection context. Otherwise it lets the script refer
        // to the registered context.
        val currentInjectionContextUuid = injectionContext?.uuid?.toString()

        val injectionContext =
            generateMraidInjectionContext(
                publisherId = publisherId,
                contentHash = contentHash,
                injectionContextGuid = currentInjectionContextUuid
            )

        val context =
            Single.zip(
                injectionContext,
                accessInformation
            ) { context, access -> Pair(context, access) }

        context.subscribeBy(
            onError = { error -> Log.warn("Error generating Mraid injection context: $error") },
            onSuccess = { context ->
                mraidWebViewWrapper.evaluateJavascript(context.first)
                mraidWebViewWrapper.updateContext(context.second)
            }
        )
    }

    /**
     * Builds and configures a wrapper whose callbacks close over the given article and injection
     * context, then starts loading the screen. The caller attaches it to the container.
     */
    private fun webView(
        htmlFile: AssetPackHtmlFile,
        articleContext: NewsArticleIdentification?,
        injectionContext: InjectionContext?
    ): MraidWebViewWrapper {
        // True only when the flag is set and an opener is currently provided.
        fun handleActionsAsUniversalLinks() =
            configuration.handleActionsAsUniversalLinks && universalLinkOpener != null

        // The fallback does nothing and the returned action is ignored by every caller, so an
        // unopened link is silently dropped. It returns null when no opener exists.
        fun handleUniversalLink(
            articleContext: NewsArticleIdentification?,
            url: String
        ): SelectionItemAction? =
            universalLinkOpener?.tryToOpenUniversalLink(
                link = url,
                navigationSource = NavigationSource.UniversalLink,
                newsArticleIdentification = articleContext,
                universalLinkFallback = {}
            )

        // The listener registered at this moment is the one used for page callbacks
        val listener = this.listener

        val webViewWrapper = MraidWebViewWrapper(
            context,
            globalKeyValueStore,
            requireNotNull(nativeRequestQueue),
            configuration.isNestedScrollView
        ).apply {
            webView.apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // DOM storage is turned on for the paywall pages.
                settings.domStorageEnabled = true
                // A fixed view id gives the purchase web view a stable identity in the hierarchy.
                id = R.id.m_purchase_flow_web_view
            }
            setListener(object : MraidWebViewWrapper.Listener {
                override fun onWebViewLoaded(success: Boolean) {
                    // Runs whether or not the load succeeded. During sign-in, purchase or restore,
                    // a reload does not overwrite the context the flow has set.
                    when (state) {
                        State.UNKNOWN -> updateHtmlContext()
                        else -> Unit
                    }
                }

                override fun onWebViewLoadFailed(
                    errorCode: Int,
                    error: String,
                    description: String
                ) {
                }

                override fun skipOverrideUrlLoading(view: View, url: String): Boolean {
                    return false
                }

                override fun onHideCustomView(webView: WebView) {
                }

                override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) {
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                }

                override fun onEventReceived(eventName: String, payload: String) {
                    // Page events are processed together with the article's publisher id and
                    // content hash, which are null outside an article.
                    webViewHttpEventProcessor.processEvent(
                        eventName,
                        payload,
                        articleContext?.publisherId,
                        articleContext?.contentHash,
                    )
                }

                override fun onLinkClicked(url: String) {
                }

                override fun onPageCommitVisible(view: WebView, url: String) {

                }

                override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null

                override fun contentInterceptedByClient(rawUrl: String): Boolean {

                    // Parses the URL into a callback. Its params replace the injection context's
                    // additional data before dispatch, so a screen loaded next registers a context
                    // that includes them. Returning true tells the wrapper the URL is handled;
                    // false lets normal loading go on.
                    val callback = PurchaseFlowWebViewCallbacks.onCallback(rawUrl)
                    injectionContext?.let { it.additionalContext = callback.params }

                    return when (callback) {
                        is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> {
                            listener?.onCloseButtonClicked()
                            // Leaving to the front page also completes the pending request, if
                            // any.
                            complete()
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.CloseView -> {
                            listener?.onCloseViewRequest()
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
                            listener?.onResetMeterClicked()
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                            // Sign-in, register and subscribe follow the same rule. They go to the
                            // universal link opener when configured; otherwise the matching
                            // built-in screen loads in this web view with the same context.
                            if (handleActionsAsUniversalLinks()) {
                                handleUniversalLink(
                                    articleContext = articleContext,
                                    url = rawUrl
                                )
                            } else {
                                loadSignInScreen(
                                    articleContext?.publisherId,
                                    articleContext?.contentHash,
                                    injectionContext
                                )
                            }
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                            if (handleActionsAsUniversalLinks()) {
                                handleUniversalLink(
                                    articleContext = articleContext,
                                    url = rawUrl
                                )
                            } else {
                                loadRegisterScreen(
                                    articleContext?.publisherId,
                                    articleContext?.contentHash,
                                    injectionContext
                                )
                            }
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                            if (handleActionsAsUniversalLinks()) {
                                handleUniversalLink(
                                    articleContext = articleContext,
                                    url = rawUrl
                                )
                            } else {
                                loadSubscribeScreen(
                                    articleContext?.publisherId,
                                    articleContext?.contentHash,
                                    injectionContext
                                )
                            }
                            true
                        }
                        is PurchaseFlowWebViewCallbacks.Callback.UniversalLink -> {
                            // The target comes from the parsed callback, not from the raw URL.
                            handleUniversalLink(
                                articleContext = articleContext,
                                url = callback.url
                            )
                            true
                        }
                        else -> {

                            when {
                                // Localhost URLs are loaded in the WebView itself.
                                Uri.parse(rawUrl)?.host == "localhost" -> {
                                    webView.loadUrl(rawUrl)
                                    true
                                }
                                // Other universal links are opened as well.
                                universalLinkOpener?.isUniversalLink(rawUrl) == true -> {
                                    handleUniversalLink(
                                        articleContext = articleContext,
                                        url = rawUrl
                                    )
                                    true
                                }
                                else -> false
                            }
                        }
                    }
                }

                override fun onClose() {
                    // Uses the presenter's current listener, unlike the callbacks above.
                    this@PurchaseFlowViewPresenter.listener?.onCloseButtonClicked()
                }

                override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                    // Without an upload helper, false is returned, so no chooser is shown.
                    return when (val helper = mediaUploadHelper) {
                        null -> false
                        else -> helper.showMediaChooserIfSupported(this@PurchaseFlowViewPresenter.context, filePathCallback, fileChooserParams)
                    }
                }

                override fun onConsoleMessage(message: String) {
                }

                override fun onOpenSignIn() {
                    loadSignInScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
                }

                override fun onSetSwipingEnabled(swipingEnabled: Boolean) {
                }

                override fun onSetConsent(consentJson: String) {
                }
            })
        }

        // The screen starts loading before the wrapper is returned and stored in the field.
        loadHtmlFile(
            webViewWrapper,
            htmlFile,
            articleContext?.publisherId,
            articleContext?.contentHash,
            injectionContext
        )

        return webViewWrapper
    }

    /**
     * Completes the pending request at most once.
     */
    internal fun complete() {
        requestCompletable?.complete()
        requestCompletable = null
    }

    /**
     * Lets the host re-push products and access information into the page.
     */
    fun updateContext() {
        updateHtmlContext()
    }

    /**
     * Presents the paywall view.
     */
    fun presentView(
        newsArticleIdentification: NewsArticleIdentification? = null,
        injectionContext: InjectionContext? = null,
        entitlementPeriodicAccessToRedeem: RequestCompletable? = null,
    ) {
        val currentWebView = mraidWebViewWrapper?.webView
        // A second call while the view is still attached does nothing, and its arguments are
        // ignored.
        if (currentWebView != null && containerView.indexOfChild(currentWebView) != -1) return

        // On entitlement success, a restore in progress gets its restoring flag cleared, though
        // the state stays RESTORING. Any other state gets a plain refresh. A failure resets the
        // state to UNKNOWN before refreshing. The subscription lives in disposeBag until dispose.
        entitlementsProvider
            ?.entitlementsUpdate
            ?.subscribeBy { entitlementsUpdate ->
                when (entitlementsUpdate) {
                    is EntitlementsUpdate.Success -> when (state) {
                        State.RESTORING -> updateHtmlContext(isRestoring = false)
                        else -> updateHtmlContext()
                    }
                    is EntitlementsUpdate.Failure -> {
                        state = State.UNKNOWN
                        updateHtmlContext()
                    }
                    else -> Unit
                }
            }?.disposeIn(disposeBag)

        // Stored before the web view is built, so context updates and callbacks see this article
        // and injection context.
        this.articleContext = newsArticleIdentification
        this.injectionContext = injectionContext
        this.requestCompletable = entitlementPeriodicAccessToRedeem

        // Paired with "PurchaseFlowClosed" in dispose.
        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")

        mraidWebViewWrapper = webView(initialHtmlFile, newsArticleIdentification, injectionContext)

        mraidWebViewWrapper?.webView?.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // A transparent background lets the container show through until the page paints.
            setBackgroundColor(Color.TRANSPARENT)
            containerView.addView(this)
        }
    }

    /**
     * Passing false leaves the view in the container for the caller to remove. Afterwards the
     * wrapper is null, so updateHtmlContext and the loaders do nothing until presentView runs
     * again.
     */
    fun dispose(removeView: Boolean) {
        if (removeView) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }

        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null

        // Completing before clearing means a pending request is finished even when the flow is
        // closed without a result.
        complete()
        disposeBag.clear()

        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    override fun onRestorePurchases() {
        // The state is set before the page is told it is restoring. An entitlement success later
        // clears the flag.
        state = State.RESTORING
        updateHtmlContext(isRestoring = true)
        listener?.onRestorePurchases()
    }

    /**
     * The sign-in work runs in the block passed to logOut. The token is stored before entitlements
     * are refreshed, ignoring expiry. WAITING_FOR_SIGN_IN stops page reloads from overwriting the
     * context. Finally the pending request is completed.
     */
    override fun onSignIn(email: String, userId: String, userToken: String) =
        logOutInteractor
            .logOut {

                state = State.WAITING_FOR_SIGN_IN
                userTokenGateway?.token = userToken

                userProfile.userName = email
                userProfile.externalUserId = userId

                entitlementsProvider?.refreshEntitlementsIgnoringExpiry()

                LibraryAnalytics.isSignedIn = true

                Event
                    .create("Sign in successful")
                    .let(LibraryAnalytics::write)

                complete()
            }

    override fun onStartPurchase(productIdentifier: String) {
        // The host is told first; then the product is marked PURCHASING in the overlay and the
        // page.
        state = State.PURCHASING
        listener?.onStartPurchase(productIdentifier)
        updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASING))
    }

    /**
     * The product is marked PURCHASE_ERROR in the overlay and the page. The state is not changed
     * here.
     */
    override fun onPurchaseError(productIdentifier: String) =
        updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASE_ERROR))
}

/**
 * The article access that a page shown outside an article gets: not known there.
 */
fun legacyAccessInformation(): Single<String> = Single.just("unknown")
