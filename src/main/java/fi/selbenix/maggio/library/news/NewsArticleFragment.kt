/*
 * Hosts a pager of article pages and keeps the top bar and the paywall views in step with
 * whichever page is shown. The companion's push functions build the fragment and set its fields
 * before the fragment manager runs onCreate. onCreate picks the entry list (the script's order or
 * the content's fixed list) and starts the local server. onCreateView builds the top bar and the
 * pager, and onViewCreated routes page changes to onEntryShown, which updates the front tab, the
 * top bar, the share button and the paywall for the shown article. View objects are dropped in
 * onDestroyView, and the server is stopped in onDestroy.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.ArticlePaywall
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel as PaywallViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider as PaywallViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MArticlesTopBarContentBinding
import fi.selbenix.maggio.library.standalone.databinding.MNewsSwiperBinding
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.reader.Maggio
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The article swiper: one page per article, each a WebView showing the article page that a
 * NewsArticleHttpServer of its own serves (the article HTML and files through NewsNetworking, the
 * asset pack, mraid.js with the injected context). The pages are the articles of the opened
 * article's feeds (swiperContent), in the order of the article sequence script when the news
 * config has one. The top bar closes the swiper and shares the shown article. NewsPaywall decides
 * what covers the shown article (the meter's overlay page, the strip with the free articles left,
 * the paywall page) and whether a page loads its article at all.
 */
class NewsArticleFragment : Fragment(), NewsPaywallArticleAccessStateListener, PaywallMeterOverlay.Listener {
    /** A feed that the swiper pages through instead of the tabs' feeds (a dynamic section). */
    class DynamicFeedContent(val feedUrl: String, val feedProvider: NewsFeedProviderImpl)

    /**
     * These fields are set only by present() in the companion and are never read back from saved
     * state, so a fragment the system recreates keeps these defaults; onCreate and onCreateView
     * then find no article and bail out.
     */
    private var userProfile: UserProfile? = null
    private var initialArticle: NewsArticle? = null
    private var content: ArticleSwiperContent? = null
    private var navigationSource: NavigationSource = NavigationSource.UniversalLink
    private var displayConfiguration: NewsArticlesDisplayConfiguration? = null
    private var backTitle: String? = null
    private var forceSingleArticle = false
    private var groupId: String? = null
    private var updateFrontTab = false
    private var allowOverridingFrontTabArticle = false
    /**
     * Set by the first page shown when updateFrontTab is on; after that the front tab moves again
     * only if allowOverridingFrontTabArticle is true.
     */
    private var frontTabUpdated = false

    private var articles: NewsArticleFragmentArticles? = null
    private var binding: MNewsSwiperBinding? = null
    private var topBar: MArticlesTopBarContentBinding? = null
    private var pager: ViewPager2? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var shareArticle: NewsArticleFeedArticle? = null
    /**
     * Decided in onCreateView: true only when neither the back title nor the title mode gives a
     * fixed title, and only then do updateTopBarWithArticle calls change the title.
     */
    private var titleFromArticle = true
    private var paywallOverlay: PaywallMeterOverlay? = null
    private var meterStrip: PaywallMeterStripView? = null
    private var paywallPresenter: PurchaseFlowViewPresenter? = null
    /**
     * Shared by the meter overlay and any purchase presenter; setUpPaywall makes the overlay its
     * purchase error listener.
     */
    private val paywallIapContext = PaywallIapContext({ false }, { _, _ -> })
    /**
     * UUIDs already passed to paywall.addArticleListener, so each article gets one listener
     * however often it is swiped back to.
     */
    private val paywallArticles = mutableSetOf<UUID>()
    /**
     * Holds the paywall subscriptions from updatePaywall and from page binds; onDestroyView clears
     * it so that late answers no longer reach views that are gone.
     */
    private val disposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment has no initial article, so articles stays null and onCreateView
        // pops it.
        val article = initialArticle ?: return
        val content = content ?: return
        // The script order is used only when sequenceArticles finds every dependency; any gap
        // falls back to the fixed list of the content.
        articles = sequenceArticles(article, content) ?: NewsArticleFragmentArticlesSwiper(content)
        // Without a provider factory, every mraid file lookup gives null.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        // The server lives from here until onDestroy, so it survives view recreation; the pages
        // and the purchase presenter reach it through listeningPort.
        httpServer = NewsArticleHttpServer(
            { AssetPackHolder.getAssetPack()?.assetsDir },
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
        ).also { it.start() }
    }

    /** The script's order, when the news config has a sequence script and its engine can run. */
    private fun sequenceArticles(article: NewsArticle, content: ArticleSwiperContent): NewsArticleFragmentArticles? {
        // Each missing piece (profile, script, Cronet engine, entitlements) returns null, and
        // onCreate then uses the fixed swiper instead.
        val config = userProfile?.appConfig ?: return null
        // The parser gives an empty script when the config has none.
        val asjs = config.newsConfig?.asjs?.takeIf { it.isNotBlank() } ?: return null
        val cronetEngine = Provider.newsCronetInstance.value ?: return null
        val entitlementsProvider = Provider.entitlementsProvider.get() ?: return null
        // Entries with null values are dropped, so {a=1, b=null} becomes {a=1}; without a
        // configured aggregator the map is empty.
        val analyticsContext = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson()
            ?.filterValues { it != null }?.mapValues { it.value!! } ?: emptyMap()
        // The article's originalIndex goes to the script only when the article came from a feed
        // (sourceFeedUrl set); otherwise null is passed.
        val source = NewsArticleSequenceJavaScriptSource(
            asjs,
            config,
            JavaScriptRuntimeWrapper(config, cronetEngine, entitlementsProvider),
            navigationSource,
            article.publisherId,
            article.contentHash,
            article.sourceFeedUrl,
            content.sectionFeedJsonPath,
            article.originalIndex.takeIf { article.sourceFeedUrl != null },
            analyticsContext,
            lifecycleScope,
            forceSingleArticle,
        )
        // The list starts with the opened article alone, and its change events reach the pager
        // adapter through onArticlesEvent.
        return NewsArticleFragmentArticlesSequence(
            NewsArticleIdentification(article), source, lifecycleScope, content, ::onArticlesEvent
        )
    }

    private fun onArticlesEvent(event: NewsArticleFragmentArticles.Event) {
        // Events that arrive while there is no pager are dropped; a pager made later counts
        // entries() afresh.
        val adapter = pager?.adapter ?: return
        // For example, EntriesAdded with indexes 3 until 6 becomes notifyItemRangeInserted(3, 3).
        when (event) {
            is NewsArticleFragmentArticles.Event.EntriesAdded ->
                adapter.notifyItemRangeInserted(event.indexes.first, event.indexes.count())
            is NewsArticleFragmentArticles.Event.EntryRemoved -> adapter.notifyItemRemoved(event.index)
            // A state update rebinds every page.
            NewsArticleFragmentArticles.Event.StateUpdated -> adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MNewsSwiperBinding.inflate(inflater, container, false).also { this.binding = it }
        val articles = articles
        if (articles == null) {
            // Recreated without the article it was opened with: nothing to show.
            binding.root.post { parentFragmentManager.popBackStack() }
            return binding.root
        }
        val context = requireContext()
        displayConfiguration?.let {
            binding.root.setBackgroundColor(it.articleBrowserBackgroundColor.colorForCurrentTheme(context))
        }
        val topBar = MArticlesTopBarContentBinding.inflate(inflater, binding.mTopBarContainer, true)
        this.topBar = topBar
        topBar.mArticlesTopScrollBarBackButton.setOnClickListener { close() }
        topBar.mArticlesTopScrollBarCloseButton.setOnClickListener { close() }
        topBar.mArticlesTopScrollBarShareArticleButton.setOnClickListener {
            shareArticle?.let { shareWithArticleFeedArticle(it, requireContext()) }
        }
        // The button stays hidden until updateShareButton finds a share link for the shown
        // article.
        topBar.mArticlesTopScrollBarShareArticleButton.visibility = View.GONE
        val titleMode = titleModeFromNavigationSource(navigationSource, userProfile?.appConfig?.topBarConfig?.titleConfig)
        // A back title takes precedence over the title mode's title; modes other than Title give
        // null. For example, no back title and Title("Sport") gives "Sport" and sets
        // titleFromArticle to false.
        val fixedTitle = backTitle ?: (titleMode as? TopBarTitleMode.Title)?.title
        titleFromArticle = fixedTitle == null
        topBar.mArticlesTopScrollBarTitle.text = fixedTitle ?: ""

        val pager = ViewPager2(context)
        this.pager = pager
        pager.adapter = PagesAdapter(articles)
        binding.mArticlesSwiperviewContainer.addView(
            pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The pager opens on the initial article's index without animation, or on the first page
        // when articleIndex gives null.
        pager.setCurrentItem(initialArticle?.let { articles.articleIndex(it) } ?: 0, false)
        // Without a paywall, the overlay and the strip stay null and updatePaywall returns early.
        Provider.paywall.value?.let { setUpPaywall(it, binding) }
        return binding.root
    }

    /** The meter's overlay pages and its strip over the pages, with the configured paymeter colours. */
    private fun setUpPaywall(paywall: NewsPaywall, binding: MNewsSwiperBinding) {
        val context = requireContext()
        // The deferred Single asks about currentArticle() each time it is subscribed, not once
        // here, so it follows the page shown.
        paywallOverlay = PaywallMeterOverlay(context, Maggio.getGlobalKeyValueStore(context), paywall, this, paywallIapContext,
            Single.defer { paywall.accessHtmlContextStateForArticle(currentArticle()) }).also {
            it.httpServer = httpServer
            paywallIapContext.purchaseErrorListener = it
        }
        val colors = displayConfiguration
        val strip = PaywallMeterStripView(context,
            colors?.paymeterBackgroundColor?.colorForCurrentTheme(context) ?: ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background),
            colors?.paymeterTextColor?.colorForCurrentTheme(context) ?: ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text))
        // Hidden until showPaywall has strip text to show.
        strip.visibility = View.GONE
        strip.setOnGetAccessClickListener { onPaywallMeterSubscribe(emptyMap()) }
        binding.mOverlayContainer.addView(strip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        meterStrip = strip
    }

    /**
     * Results are delivered on the UI scheduler, so the callbacks can touch views.
     */
    private fun paywallViewModel(paywall: NewsPaywall, article: NewsArticle): Single<PaywallViewModel> =
        PaywallViewModelProvider(paywall, AssetPackHtmlProvider.INSTANCE).viewModel(article).observeOn(UiScheduler.scheduler)

    /** Asks the paywall about the shown article, and listens for its access to change. */
    private fun updatePaywall(article: NewsArticle) {
        val paywall = Provider.paywall.value ?: return
        // add() is false for a UUID already seen, so there is no second listener; an article whose
        // uuid() throws gets no listener but is still queried.
        runCatching { article.uuid() }.getOrNull()?.takeIf { paywallArticles.add(it) }?.let { paywall.addArticleListener(this, it) }
        // Both the view model and the feed article must arrive; the publisher id check drops an
        // answer that comes after the reader has swiped to another page.
        paywallViewModel(paywall, article).zipWith(ArticlePaywall(article).observeOn(UiScheduler.scheduler), ::Pair)
            .subscribeBy(onSuccess = { (model, feedArticle) ->
                if (currentArticle()?.publisherId == article.publisherId) showPaywall(paywall, article, model, feedArticle)
            }, onError = { Log.warn(it) })
            .disposeIn(disposeBag)
    }

    private fun showPaywall(paywall: NewsPaywall, article: NewsArticle, model: PaywallViewModel, feedArticle: NewsArticleFeedArticle) {
        // Once the view is gone, the answer is ignored.
        val container = binding?.mOverlayContainer ?: return
        paywallOverlay?.adjustViewsForPaywall(model, container, feedArticle)
        meterStrip?.let { strip ->
            strip.text = model.meterStripText
            model.meterStripGetAccessText?.let { strip.getAccessText = it }
            // The strip shows only with text and outside the PAYWALL state; in PAYWALL it is
            // hidden even when it has text.
            strip.visibility = if (model.meterStripText != null && model.state != PaywallViewModel.State.PAYWALL) View.VISIBLE else View.GONE
            // Keeps the strip topmost in the container after the overlay has adjusted its views.
            strip.bringToFront()
        }
        // The old presenter is disposed on every update, so the container holds at most one
        // paywall page.
        paywallPresenter?.dispose(true)
        // A presenter exists only in the PAYWALL state with a paywall file; otherwise this sets
        // null.
        paywallPresenter = model.paywallFile?.takeIf { model.state == PaywallViewModel.State.PAYWALL }?.let { file ->
            PurchaseFlowViewPresenter(httpServer?.listeningPort, AssetPackHtmlProvider.INSTANCE, file, container, paywall,
                paywallIapContext, paywall.accessHtmlContextStateForArticle(article))
                .also { it.presentView(NewsArticleIdentification(article)) }
        }
    }

    override fun newsPaywallDidChangeAccessState(paywall: NewsPaywall, article: UUID) {
        // Rebinding every page makes onBindViewHolder decide again whether each page loads its
        // article, whichever UUID changed; then the shown article is queried again.
        pager?.adapter?.notifyDataSetChanged()
        currentArticle()?.let { updatePaywall(it) }
    }

    /**
     * The product identifier is ignored; the IAP paywall view opens with no parameters.
     */
    override fun onPaywallOverlayStartPurchase(productIdentifier: String) {
        Provider.navigationCoordinator.value?.showIapPaywallView(emptyMap())
    }

    override fun onPaywallMeterSignIn(parameters: Map<String, String>) {
        // The shown article is passed along with the sign-in request; it is null while an ad slot
        // is shown.
        Provider.navigationCoordinator.value?.showModalSignInView(parameters, currentArticle()?.let { NewsArticleIdentification(it) })
    }

    override fun onPaywallMeterSubscribe(parameters: Map<String, String>) {
        Provider.navigationCoordinator.value?.showIapPaywallView(parameters)
    }

    override fun onPaywallMeterRegister(parameters: Map<String, String>) {
        Provider.navigationCoordinator.value?.showModalRegisterUserView(null, parameters, currentArticle()?.let { NewsArticleIdentification(it) })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = pager ?: return
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                onEntryShown(position)
            }
        })
        // Called directly for the first page, because setCurrentItem in onCreateView ran before
        // the callback was registered.
        onEntryShown(pager.currentItem)
    }

    private fun onEntryShown(position: Int) {
        val articles = articles ?: return
        // Lets a script-driven list load more entries as the reader nears its end.
        articles.didShowEntryAt(position)
        val article = currentArticle() ?: return
        // For example, with updateFrontTab on and overriding off, only the first page shown moves
        // the tab; with overriding on, every page shown does.
        if (updateFrontTab && (!frontTabUpdated || allowOverridingFrontTabArticle)) {
            // The section swiper behind shows the tab of the article being read.
            frontTabUpdated = true
            val tabId = articles.tabIdForArticle(article)
            // The tab changes only when the group has a registered tracker and the article maps to
            // a non-empty tab id.
            groupId?.let { FrontTabTrackerHolder.frontTabTrackers[it] }?.takeIf { tabId.isNotEmpty() }
                ?.onFrontTabChanged(tabId)
        }
        Provider.newsNetworking.value?.let { TopBarSectionArticleLoader(article, this).invoke(it) }
        updatePaywall(article)
        // Tied to the view's lifecycle, so the work is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { updateShareButtonVisibility() }
    }

    private fun close() {
        parentFragmentManager.popBackStack()
    }

    /** The article on the shown page; null while an ad slot is shown. */
    fun currentArticle(): NewsArticle? {
        val entries = articles?.entries() ?: return null
        // Without a pager the position defaults to 0; an entry with no article (an ad slot) gives
        // null.
        val entry = entries.getOrNull(pager?.currentItem ?: 0)?.article ?: return null
        return articleFor(entry.article)
    }

    /**
     * Lookup order: the content's article matching both ids, then the initial article, then a bare
     * NewsArticle carrying only the two ids, which is what script-supplied articles outside the
     * content get.
     */
    private fun articleFor(id: NewsArticleIdentification): NewsArticle =
        content?.articles?.firstOrNull { it.publisherId == id.publisherId && it.contentHash == id.contentHash }
            ?: initialArticle?.takeIf { NewsArticleIdentification(it) == id }
            ?: NewsArticle(publisherId = id.publisherId, contentHash = id.contentHash)

    /** False for a late answer about a page swiped away from. */
    private fun isShown(article: NewsArticleFeedArticle) = currentArticle()?.publisherId == article.publisherId

    /** Shows the share button when the article has a share link; null hides it. */
    fun updateShareButton(article: NewsArticleFeedArticle?) {
        // A null article always goes through and hides the button.
        if (article != null && !isShown(article)) return
        // A null or empty share link counts as none.
        shareArticle = article?.takeIf { !it.shareLinkUrl.isNullOrEmpty() }
        topBar?.mArticlesTopScrollBarShareArticleButton?.visibility =
            if (shareArticle != null) View.VISIBLE else View.GONE
    }

    /** Without a title of its own (a back title or the section's), the bar shows the article's. */
    fun updateTopBarWithArticle(article: NewsArticleFeedArticle) {
        if (titleFromArticle && isShown(article)) {
            topBar?.mArticlesTopScrollBarTitle?.text = article.title ?: ""
        }
    }

    override fun onDestroyView() {
        // clear() disposes the subscriptions but leaves the bag usable for the next view.
        disposeBag.clear()
        paywallPresenter?.dispose(true)
        paywallPresenter = null
        paywallOverlay = null
        meterStrip = null
        pager = null
        topBar = null
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stopped here rather than in onDestroyView, since the server was started in onCreate.
        httpServer?.stop()
        httpServer = null
        super.onDestroy()
    }

    private class PageHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    private inner class PagesAdapter(private val articles: NewsArticleFragmentArticles) :
        RecyclerView.Adapter<PageHolder>() {
        /**
         * Read fresh on every call, so entries that a sequence has appended are counted.
         */
        override fun getItemCount(): Int = articles.entries().size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val frame = FrameLayout(parent.context)
            frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return PageHolder(frame)
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            // A recycled frame drops its previous WebView, and ad slots (entries with no article)
            // stay empty.
            holder.frame.removeAllViews()
            val entry = articles.entries()[position].article ?: return
            // After onDestroy there is no server and the page stays blank.
            val server = httpServer ?: return
            val webView = WebView(holder.frame.context)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = ArticleWebViewClient()
            holder.frame.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The URL carries the encoded publisher id and content hash, or _ when there is no
            // hash.
            val url = NewsArticleHttpUrlFactory.articleAssets(server.listeningPort, entry.article.publisherId, entry.article.contentHash)
            // Where the paywall asks for its page, the article's page does not load.
            val paywall = Provider.paywall.value ?: return webView.loadUrl(url)
            // With a paywall, the page loads only after the answer arrives and only when it is not
            // PAYWALL; on an error nothing loads.
            paywallViewModel(paywall, articleFor(entry.article)).subscribeBy(onSuccess = {
                if (it.state != PaywallViewModel.State.PAYWALL) webView.loadUrl(url)
            }, onError = { Log.warn(it) }).disposeIn(disposeBag)
        }
    }

    /** Pages of the local server stay in the page; other links open in the browser. */
    private inner class ArticleWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Only the local server's own port stays in the WebView; other localhost ports count
            // as external.
            if (url.host == "localhost" && url.port == httpServer?.listeningPort) {
                return false
            }
            // Returning true cancels the load in the WebView; without a context the link is
            // dropped.
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
            return true
        }
    }

    companion object {
        /**
         * Also used as the tag under which the presenter pushes the fragment.
         */
        private const val TAG = "NewsArticleFragment"

        /**
         * Opens the swiper on the article, among the articles of its tab group's feeds (or of the
         * dynamic feed, or alone when forceSingleArticle). False when no screen can show it.
         */
        fun pushNewsArticleFragment(
            activity: Activity,
            userProfile: UserProfile,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            adSlotIdentifier: String?,
            navigationSource: NavigationSource,
            article: NewsArticle,
            groupId: String?,
            forceSingleArticle: Boolean = false,
            updateFrontTab: Boolean = false,
            allowOverridingFrontTabArticle: Boolean = false,
            backTitle: String? = null,
            dynamicFeedContent: DynamicFeedContent? = null,
        ): Boolean {
            // The chosen content is used only if it contains the article's publisher id; otherwise
            // the swiper shows the article alone.
            val content = when {
                forceSingleArticle -> ArticleSwiperContent(listOf(article))
                dynamicFeedContent != null -> swiperContent(dynamicFeedContent)
                else -> swiperContent(userProfile, groupId, article.sourceFeedUrl, false)
            }.takeIf { swiper -> swiper.articles.any { it.publisherId == article.publisherId } }
                ?: ArticleSwiperContent(listOf(article))
            // configure sets the fields only pushNewsArticleFragment knows about, before the push.
            return present(activity, userProfile, article, content, navigationSource, articlesDisplayConfiguration,
                backTitle, forceSingleArticle) {
                it.groupId = groupId
                it.updateFrontTab = updateFrontTab
                it.allowOverridingFrontTabArticle = allowOverridingFrontTabArticle
            }
        }

        /** Opens an article that no local feed holds, on its own. */
        fun pushNewsArticleFragmentForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: NavigationSource,
            updateFrontTab: Boolean,
            userProfile: UserProfile,
        ): Boolean = present(activity, userProfile, article, ArticleSwiperContent(listOf(article)), navigationSource,
            articlesDisplayConfiguration, null, true) { it.updateFrontTab = updateFrontTab }

        private fun present(
            activity: Activity,
            userProfile: UserProfile,
            article: NewsArticle,
            content: ArticleSwiperContent,
            navigationSource: NavigationSource,
            displayConfiguration: NewsArticlesDisplayConfiguration?,
            backTitle: String?,
            forceSingleArticle: Boolean,
            configure: (NewsArticleFragment) -> Unit,
        ): Boolean {
            // A finishing activity gets nothing pushed, and the call returns false.
            if (activity.isFinishing) return false
            val presenter = Provider.fragmentPresenter.value ?: run {
                Log.warn("No fragment presenter to show the article ${article.publisherId}")
                return false
            }
            // The fields are assigned directly, not through arguments, before the fragment manager
            // runs onCreate.
            val fragment = NewsArticleFragment()
            fragment.userProfile = userProfile
            fragment.initialArticle = article
            fragment.content = content
            fragment.navigationSource = navigationSource
            fragment.displayConfiguration = displayConfiguration
            fragment.backTitle = backTitle
            fragment.forceSingleArticle = forceSingleArticle
            configure(fragment)
            presenter.pushFragment(fragment, TAG)
            return true
        }
    }
}
