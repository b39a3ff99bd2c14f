/*
 * Shows one news feed section of a paged front page. It shows either the article list or, when the
 * feed carries an asset, a purchase flow in an alternate container. onCreate reads the arguments,
 * gets a NewsFeedProviderImpl from the factory holder and registers for feed updates. onCreateView
 * builds the banner ad provider and subscribes to page changes. onViewCreated builds the
 * News3000ListController that draws the list. Each feed update goes through updateViews, which
 * picks which container is visible. onPageSelected keeps isActiveForTheUser in step with the
 * selected page, which turns ads on or off and gates impression beacons through isActivePublisher.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.lang.ref.WeakReference

class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality, ScrollableFragment, FrontSectionChangeNotifier.FrontSectionChangeNotifierListener, NewsFeedProviderImpl.NewsFeedUpdateListener {
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    private var binding: MFragmentN3kListBinding? = null
    private var groupId: String? = null
    /**
     * True only while position equals the selected page; it is changed only in onPageSelected and
     * is read again when a new view is created.
     */
    private var isActiveForTheUser = false
    private var isAuthSection = false
    internal var isDynamicContent = false
    /**
     * The last non-null feed shown; updateViews compares against it to tell whether the purchase
     * flow asset changed.
     */
    private var latestNewsFeed: NewsFeed? = null
    private var newsFeedProvider: NewsFeedProviderImpl? = null
    internal var newsListController: News3000ListController? = null
    /**
     * Taken from the "position" argument, or -1 if that is missing, and compared with the selected
     * page index.
     */
    override var position = 0
        private set
    internal var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private var section: String? = null
    private lateinit var userProfile: UserProfile
    private var viewModelUpdater: ViewModelUpdater? = null

    private val disposeBag = CompositeDisposable()
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    /**
     * A BehaviorSubject replays the latest active flag, so the impression stream built in
     * onViewCreated gets the current state even though onPageSelected may already have run in
     * onCreateView.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()
    internal val mediaUploadHelper = WebViewMediaUploadHelper(this)
    /**
     * Read lazily from the arguments. API 33 and later use the typed getParcelable, and older
     * versions cast. The !! throws when the argument is missing or of another type, so the
     * fragment must be built through newInstance.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        val requireArguments = requireArguments()
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            requireArguments.getParcelable<Parcelable>("news_list_configuration") as? NewsFeedClientConfiguration
        })!!
    }

    internal fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    // Posts impressions for articles that newly became visible while this section is the active one.
    private fun setUpImpressionBeacons(controller: News3000ListController) {
        data class CombinedValues(val isActive: Boolean, val articles: Collection<NewsArticle>)
        data class VisibleArticles(val visible: Collection<NewsArticle>, val new: Collection<NewsArticle>)

        val initialValue = VisibleArticles(emptyList(), emptyList())
        // Nothing is posted when the factory has no beacon poster.
        newsFeedProviderFactoryHolder.factory?.impressionBeaconPoster?.let { impressionBeaconPoster ->
            Observable.combineLatest(isActivePublisher, controller.visibleNewsArticlesObservable) { isActive: Boolean, articles: Collection<NewsArticle> ->
                CombinedValues(isActive, articles)
            }
                .filter { values -> values.isActive }
                .map { values -> values.articles }
                .scan(initialValue) { visibleArticles, visibleNewsArticles ->
                    val visibleSet = visibleArticles.visible.map { article -> article.id }.toSet()
                    // Example: the previous visible set is A,B and the new list is B,C, so the new
                    // list becomes C and only C's impression is posted. The articles are compared
                    // by id.
                    VisibleArticles(visibleNewsArticles, visibleNewsArticles.filter { article -> !visibleSet.contains(article.id) })
                }
                .map { visibleArticles -> visibleArticles.new.map { article -> article.impression } }
                .subscribeBy(onNext = { impressions ->
                    impressionBeaconPoster.postToBeacons(impressions.filterNotNull())
                })
                .disposeIn(disposeBag)
        }
    }

    /**
     * The feed is routed either to the purchase flow when it has an asset or to the list
     * controller when it has none; it returns early once the view is gone.
     */
    private fun updateViews(newsFeed: NewsFeed, previousNewsFeed: NewsFeed?) {
        val binding = this.binding ?: return
        val alternateContainerView = binding.mAlternateViewContainer
        val contentView = binding.mN3kContentView
        val contentScrollView = binding.mN3kContentScrollView
        if (newsFeed.asset != null) {
            val isSameAsset = newsFeed.asset == previousNewsFeed?.asset
            val isAlternateVisible = alternateContainerView.visibility == View.VISIBLE
            val purchaseFlowViewPresenter = this.purchaseFlowViewPresenter
            // The same asset is already on screen, so the existing presenter only refreshes its
            // context instead of rebuilding the flow view.
            if (isSameAsset && isAlternateVisible && purchaseFlowViewPresenter != null) {
                purchaseFlowViewPresenter.updateContext()
                return
            }
            // The old presenter is disposed before the containers are switched and a new one is
            // created.
            purchaseFlowViewPresenter?.dispose(true)
            alternateContainerView.visibility = View.VISIBLE
            contentView.visibility = View.GONE
            contentScrollView.visibility = View.GONE
            // The presenter is stored only inside this callback, after presentView has run.
            Provider.purchaseFlowViewPresenterFactory.last { factory ->
                val presenter = factory.presenterFromAsset(
                    newsFeed.asset,
                    alternateContainerView,
                    PurchaseFlowViewPresenter.Configuration(true, true),
                    mediaUploadHelper
                ) {
                    // Dynamic content sections are removed from the presenter when the purchase flow asks to close.
                    Provider.fragmentPresenter.last { presenter ->
                        if (isDynamicContent) {
                            // A failure to pop the fragment is logged and swallowed, so the close
                            // callback never throws.
                            try {
                                presenter.popFragment()
                            } catch (e: Throwable) {
                                Log.warn(e)
                            }
                        }
                    }
                }
                presenter.presentView()
                this.purchaseFlowViewPresenter = presenter
            }
            // Pull to refresh stays off while the purchase flow covers the list.
            binding.mNewsListRefreshContainer.isEnabled = false
        } else {
            // No asset: the presenter is torn down, the alternate container is emptied and hidden,
            // and the feed goes to the list controller.
            purchaseFlowViewPresenter?.dispose(true)
            this.purchaseFlowViewPresenter = null
            alternateContainerView.removeAllViews()
            alternateContainerView.visibility = View.GONE
            contentView.visibility = View.VISIBLE
            contentScrollView.visibility = View.VISIBLE
            newsListController?.onFeedUpdated(newsFeed)
            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * A tab matches only when it has a non-null feed URL equal to this section's configured URL.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The updater is created only when a feed provider exists, and it gets the current
        // visibility hint.
        val newsFeedProvider = this.newsFeedProvider ?: return
        viewModelUpdater = ViewModelUpdater(newsFeedProvider, this, userVisibleHint)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering as component callbacks routes onConfigurationChanged to the list controller;
        // onDetach unregisters it.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requireArguments = requireArguments()
        isAuthSection = feedConfiguration.sendAuthorizationHeader
        val factory = newsFeedProviderFactoryHolder.factory
        // The provider stays null when no factory is set, and every later use of it is then
        // skipped.
        newsFeedProvider = factory?.getNewsFeedProvider(feedConfiguration)
        position = requireArguments.getInt("position", -1)
        groupId = requireArguments.getString("group_id", null)
        section = requireArguments.getString(SECTION, "")
        isDynamicContent = requireArguments.getBoolean(IS_DYNAMIC_CONTENT, false)
        // Creation fails outright when no user profile can be built.
        userProfile = UserProfile.newInstance(requireContext()) ?: throw IllegalStateException("could not get userprofile")
        // Auth sections refetch the feed on every token emission, so the authorization header
        // follows the current token.
        if (isAuthSection) {
            Provider.entitlementsProvider.get { entitlementsProvider ->
                entitlementsProvider.value?.jwtObservable
                    ?.subscribeBy(onNext = {
                        startFeedUpdate()
                    })
                    ?.disposeIn(disposeBag)
            }
        }
        // This listener stays registered until onDestroy, so feed updates keep arriving while the
        // view is destroyed; updateViews ignores them then.
        newsFeedProvider?.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentN3kListBinding.inflate(inflater, container, false).also { this.binding = it }
        val context = requireContext()
        // The weak reference keeps the ad callback from holding the parent view alive once it is
        // discarded.
        val weakParent = WeakReference<View>(container)
        val adViewProvider = { adProvider: String, adData: String ->
            val view = weakParent.get()
            if (view == null) {
                null
            } else {
                val width = Helpers.convertPixelsToDp(context, view.width).toInt()
                val height = Helpers.convertPixelsToDp(context, view.height).toInt()
                // A zero width means the parent is not laid out yet, so no ad view is created. The
                // pixel sizes are converted to dp before use.
                if (width != 0) {
                    AdViewProviderRegistryHolder.adViewProviderRegistry.createAdView(adProvider, adData, width, height)
                } else {
                    null
                }
            }
        }
        val frontSectionBannerAdViewProvider = FrontSectionBannerAdViewProvider(context, adViewProvider, FrontSectionBannerAdStorage())
        this.bannerAdViewProvider = frontSectionBannerAdViewProvider
        // When the page was already active before this view existed, its ads are shown at once.
        if (isActiveForTheUser) {
            frontSectionBannerAdViewProvider.setAdsAreVisible(true)
        }
        val frontSectionChangeNotifierHolder = FrontSectionChangeNotifierHolder
        frontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)
        // If this page is already the selected one, its active state is applied now rather than
        // waiting for the next page change.
        if (frontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage == position) {
            onPageSelected(position)
        }
        return binding.root
    }

    override fun onDestroy() {
        // Listeners and subscriptions are released before the references are cleared, so no
        // callback reaches a half-cleared fragment.
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        disposeBag.dispose()
        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        newsListController?.onDestroyView()
        // A null controller makes the elvis branch log the missed disappear event.
        newsListController?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event")
        // Clearing the binding makes later updateViews calls return early.
        binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // Null feeds are ignored and latestNewsFeed is left unchanged.
        if (newsFeed == null) {
            return
        }
        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    override fun onPageSelected(page: Int) {
        // The flag and the ad visibility change only on a real transition, but the flag is
        // published on every call.
        if (isActiveForTheUser && position != page) {
            isActiveForTheUser = false
            bannerAdViewProvider?.setAdsAreVisible(false)
        } else if (!isActiveForTheUser && position == page) {
            isActiveForTheUser = true
            bannerAdViewProvider?.setAdsAreVisible(true)
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun onResume() {
        super.onResume()
        // Every resume asks the provider for a fresh feed.
        startFeedUpdate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val newsFeedProvider = this.newsFeedProvider
        val news3000ListController = News3000ListController(
            requireActivity(),
            userProfile,
            feedConfiguration,
            section ?: "",
            groupId,
            "${groupId ?: "group"}-$position",
            view,
            newsFeedProvider?.url,
            newsFeedProvider,
            isDynamicContent,
            bannerAdViewProvider = bannerAdViewProvider
        )
        // A refresh request updates the feed when online; offline, it only stops the refresh
        // spinner.
        news3000ListController.requestFeedRefreshObservable
            .subscribeBy(onNext = {
                runIfInternet(context, action = {
                    startFeedUpdate()
                }, onNoInternet = {
                    binding?.mNewsListRefreshContainer?.isRefreshing = false
                })
            })
            .disposeIn(disposeBag)
        newsListController = news3000ListController
        // Deferred until after the view is attached. The field is read again, so a controller
        // cleared in between only logs a warning.
        view.post {
            newsListController?.viewDidAppear() ?: Log.warn("missed n3k viewDidAppear event")
        }
        setUpImpressionBeacons(news3000ListController)
        news3000ListController.externalUrlOpenObservable
            .subscribeBy(onNext = { url ->
                val context = context
                if (context != null) {
                    CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), context)
                }
            })
            .disposeIn(disposeBag)
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Auth sections also refetch each time they become visible to the user.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    companion object {
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"
        const val SECTION = "section"

        @JvmStatic
        fun newInstance(position: Int, newsFeedClientConfiguration: NewsFeedClientConfiguration, globalAdSlotIdentifier: String?, groupId: String?, section: String, isDynamicContent: Boolean = false): News3000Fragment {
            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putParcelable("news_list_configuration", newsFeedClientConfiguration)
            bundle.putString("global_ad_slot_identifier", globalAdSlotIdentifier)
            bundle.putString("group_id", groupId)
            bundle.putString(SECTION, section)
            bundle.putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            val news3000Fragment = News3000Fragment()
            news3000Fragment.arguments = bundle
            return news3000Fragment
        }
    }
}
