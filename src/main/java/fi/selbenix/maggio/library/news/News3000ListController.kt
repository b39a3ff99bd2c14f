/*
 * Lays out a news front section as vertical rows of horizontally scrolling item strips inside a
 * NestedScrollView, and shows only the rows near the viewport. Display metrics, the feed, the
 * selected layout configuration and update parameters are merged with combineLatest. Each merged
 * emission that carries an enabled configuration is passed to the FeedStylingController's load on
 * the UI scheduler. Layout results come back through that controller's observables and through the
 * layout view provider, which serves as the delegate for item frames, views and taps. Scrolling
 * recycles and adds row scrollers, and the visible indexes, debounced, are turned into the visible
 * articles. onDestroyView drops the view references and subscriptions, so later callbacks reach
 * nothing.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Each row scroller it shows uses it as its delegate: rows ask for their frames, views and
 * background, and the calls are forwarded to this controller's own delegate with a NewsListIndex
 * built from the row's rowIndex.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private var section: String,
    private val groupId: String?,
    private val id: String,
    val view: View,
    private val feedUrl: String?,
    private val feedProvider: NewsFeedProviderImpl? = null,
    private val dynamicContent: Boolean = false,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((article: NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?
) : SwipeRefreshLayout.OnRefreshListener, News3000RowScrollViewController.News3000RowScrollViewControllerDelegate {
    /**
     * These view references are nullable because onDestroyView sets them to null; every use goes
     * through a safe call, so callbacks that arrive after destruction do nothing.
     */
    private var scrollView: NestedScrollView?
    private var contentView: TouchInterceptorFrameLayout?
    private var progressBar: ProgressBar?
    private var loadingFailedView: TextView?
    private var newsListContainer: SwipeRefreshLayout?
    private val cpuPoolExecutor: Executor
    /**
     * Receives the externalBrowserUrl of a clicked article that has one; exposed through
     * externalUrlOpenObservable.
     */
    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    /**
     * Emits once per pull-to-refresh gesture; owners observe requestFeedRefreshObservable to fetch
     * the feed again.
     */
    private val requestFeedRefreshPublisher = PublishSubject.create<Unit>()

    /**
     * Looked up by id from FeedStylingControllerHolder in init and set to null in onDestroyView.
     */
    private var feedStylingController: FeedStylingController?
    private var layoutViewProvider: News3000LayoutViewProvider? = null
    /**
     * Held weakly and set to layoutViewProvider in init when a styling controller exists; while
     * empty, reloadItems gets no frames and taps are not handled.
     */
    private var delegate: WeakReference<News3000ListControllerDelegate?> = WeakReference(null)
    /**
     * Outer list is indexed by row and inner list by item within that row; replaced on each
     * getPositionedArticles emission and read by articlesForIndexes.
     */
    private var positionedItems: List<List<ListPositionedItem>> = emptyList()
    /**
     * Item frames per row as returned by the delegate's itemFrames, indexed like positionedItems.
     */
    private var frames: List<List<LayoutRect>> = emptyList()
    /**
     * Union of each row's item frames, or LayoutRect.zero for a row with no items; drives
     * visibility, tap hit-testing and row placement.
     */
    private var rowFrames: List<LayoutRect> = emptyList()
    /**
     * Row scrollers currently attached, keyed by row index; a row missing here is off screen.
     */
    private val rowViewControllers: MutableMap<Int, News3000RowScrollViewController> = mutableMapOf()
    /**
     * Detached row scrollers kept for reuse; dequeueRowScroller takes from the end.
     */
    private val unusedRowViewControllers: MutableList<News3000RowScrollViewController> = mutableListOf()
    private val disposeBag = CompositeDisposable()
    /**
     * These subjects and ConfigSelectorHolder.specObservable feed combinedNewsObservable;
     * combineLatest emits only after every source has emitted once, so nothing loads until display
     * info, a feed, a selection and update parameters have all arrived.
     */
    private val displayInfoPublishSubject = PublishSubject.create<DisplayInfo>()
    private val newsFeedPublishSubject = PublishSubject.create<NewsFeed>()
    private val appConfigPublishSubject = PublishSubject.create<AppConfig?>()
    private val updatePublishSubject = PublishSubject.create<UpdateParameters>()

    /**
     * Created only when precacheImages is true; otherwise the delayed image caching calls are
     * skipped by the safe call.
     */
    internal var imageCacher: News3000ImageCacher? = null
    /**
     * Main-looper handler used to postpone image caching by two seconds.
     */
    val delayHandler = Handler(Looper.getMainLooper())
    private var feed: NewsFeed? = null
    /**
     * Any change in one source re-emits the latest values of all four, so a new display size or
     * update parameter reuses the last feed and selection.
     */
    private val combinedNewsObservable: Observable<N3KSourceData> = Observable.combineLatest(
        displayInfoPublishSubject,
        newsFeedPublishSubject,
        ConfigSelectorHolder.specObservable,
        updatePublishSubject
    ) { displayInfo: DisplayInfo, feed: NewsFeed, configSelection: ConfigSelector.Selection, updateParameters: UpdateParameters ->
        LayoutPassSpecification(displayInfo, feed, configSelection, updateParameters)
    }.flatMapMaybe { spec: LayoutPassSpecification ->
        val config = spec.configSelection.config
        if (config != null) {
            Maybe.just(
                N3KSourceData(
                    spec.displayInfo.rect,
                    spec.displayInfo.density,
                    spec.displayInfo.textScale,
                    spec.feed,
                    config,
                    spec.updateParameters
                )
            )
        } else {
            // A selection with no config emits nothing, so no load is triggered and the previous
            // layout stays in place.
            Maybe.empty<N3KSourceData>()
        }
    }
    /**
     * Scratch rectangle reused for every row in visibleRowsWithExtraHeightRatio, so no Rect is
     * allocated per row.
     */
    private val rowFrame = Rect()
    /**
     * Ceiled DPI scale passed to the image URL maker together with the pixel screen size.
     */
    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(activity)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Raw sets of rows intersecting the viewport; init debounces them before they are mapped to
     * articles.
     */
    private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
    private val urlMaker: News3000ImageURLMaker
    private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()

    /**
     * Inputs for one FeedStylingController.load call, flattened from LayoutPassSpecification once
     * the config is known to be non-null.
     */
    data class N3KSourceData(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val feed: NewsFeed,
        val news3000Config: LayoutSpecification,
        val updateParams: UpdateParameters
    )

    /**
     * One combineLatest tuple before the config in its selection has been checked.
     */
    data class LayoutPassSpecification(
        val displayInfo: DisplayInfo,
        val feed: NewsFeed,
        val configSelection: ConfigSelector.Selection,
        val updateParameters: UpdateParameters
    )

    /**
     * rect is in dp starting at the origin, while screenSize is in pixels, that is rect scaled by
     * density.
     */
    data class DisplayInfo(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val screenSize: Size
    )

    /**
     * Supplies per-row item frames, item views, tap handling and row backgrounds; indexes are row
     * and item pairs in the same order as the frames.
     */
    interface News3000ListControllerDelegate {
        fun itemFrames(controller: News3000ListController): List<List<LayoutRect>>
        fun viewAt(index: NewsListIndex, controller: News3000ListController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000ListController)
        fun didSelectItem(point: LayoutPoint, controller: News3000ListController): SelectionItemAction?
        fun scrollableBackground(index: NewsListIndex, controller: News3000ListController): Int?
    }

    /**
     * Only three combinations exist: makeForce forces a layout, makeNone forces nothing, and
     * makeInvalidateAds forces a layout and also invalidates ads; invalidating ads without forcing
     * cannot be built.
     */
    class UpdateParameters private constructor(val force: Boolean, val invalidateAds: Boolean) {
        companion object {
            fun makeForce() = UpdateParameters(true, false)
            fun makeNone() = UpdateParameters(false, false)
            fun makeInvalidateAds() = UpdateParameters(true, true)
        }
    }

    init {
        scrollView = view.findViewById(R.id.m_n3k_content_scroll_view)
        contentView = view.findViewById(R.id.m_n3k_content_view)
        progressBar = view.findViewById(R.id.m_news_progressbar)
        loadingFailedView = view.findViewById(R.id.m_news_loading_failed)
        newsListContainer = view.findViewById(R.id.m_news_list_refresh_container)
        cpuPoolExecutor = ExecutorPool.cpuPoolExecutor
        // Controller is shared per id through the holder, and its ad storage is taken from the
        // banner ad provider when one is given.
        feedStylingController = FeedStylingControllerHolder.getFeedStylingController(id)
        feedStylingController?.adStorage = bannerAdViewProvider?.bannerAdViews

        val config = view.resources.configuration
        val displayInfo = displayInfo(config)

        val size = displayInfo.screenSize

        // Built from the pixel screen size; onConfigurationChanged updates it.
        urlMaker = News3000ImageURLMaker(screenSize = size, screenScale = screenScale)

        if (precacheImages) {
            imageCacher =
                News3000ImageCacher(urlMaker, { urls -> PicassoCacheWarmer.precacheImages(urls) })
        }

        // The click lambda captured by layoutViewProvider holds only this weak reference, so the
        // provider does not keep the controller alive; once collected, clicks return false.
        val me = WeakReference(this)

        feedStylingController?.let { feedStylingController ->
            layoutViewProvider =
                News3000LayoutViewProvider(view.context, urlMaker, feedStylingController, { article -> me.get()?.onArticleClick(article) ?: false },
                    { url ->
                        Provider.universalLinkOpener.value.let {
                            // Result of tryToOpenUniversalLink is returned; when no opener is
                            // available, or the call returns null, the tap reports NOT_HANDLED.
                            if (it != null) {
                                Log.info("Trying to open URL from front section item: $url")
                                it.tryToOpenUniversalLink(url, NavigationSource.SectionFront(section), null, { })
                            } else {
                                null
                            }
                        } ?: SelectionItemAction.NOT_HANDLED
                    },
                    bannerAdViewProvider
                )

            // Every distinct change in the saved article set pushes a forced update, so the layout
            // is recomputed with the latest feed and config.
            feedStylingController.driverFactory.savedArticles.currentArticles.distinctUntilChanged().subscribeBy {
                updatePublishSubject.onNext(UpdateParameters.makeForce())
            }.disposeIn(disposeBag)

            // When the provider reports new positioned articles, rows are rebuilt and visible
            // indexes republished on the UI thread.
            layoutViewProvider?.getPositionedArticlesChangedObservable()?.let {
                it.subscribeBy {
                    reload()
                }.let { d -> d.disposeIn(disposeBag) }
            }

            // Each image list emission schedules its own caching call 2000 ms later on the main
            // looper; earlier pending calls are not cancelled.
            feedStylingController.getImagesObservable().subscribeBy { images ->
                delayHandler.postDelayed({
                    imageCacher?.cacheImages(
                        images
                    )
                }, 2000L)
            }.disposeIn(disposeBag)
            // When layout is skipped, the current feed is shown as loaded so the progress and
            // failure views are updated.
            feedStylingController.getSkipLayoutObservable().subscribeBy {
                setViewModel(ViewModel.newLoadedViewModel(feed))
            }.disposeIn(disposeBag)
            // positionedItems is replaced as a whole; the background is changed only when the
            // layout supplies a color.
            feedStylingController.getPositionedArticles().subscribeBy { layoutOutput ->
                positionedItems = layoutOutput.positionedItems
                layoutOutput.backgroundColor?.let { backgroundColor ->
                    setBackgroundColor(backgroundColor.colorForCurrentTheme(contentView?.context))
                }
            }.disposeIn(disposeBag)
        }

        // Without a styling controller there is no provider, and the delegate stays empty.
        layoutViewProvider?.let {
            delegate = WeakReference(it)
        }

        contentView?.let {
            it.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(it.context))
        }

        // Compares the attached rows with the rows now visible. Example: rows 0, 1, 2 attached and
        // rows 1, 2, 3 visible recycles row 0 and displays row 3. Recycling runs first so the
        // freed scroller can be reused for row 3; indexes are posted only when something changed.
        scrollView?.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            val visibleRows = visibleRows

            val exists = rowViewControllers.keys
            val hasNoGoodRows = exists.toMutableSet()
            hasNoGoodRows.removeAll(visibleRows)
            val needsNewRows = visibleRows.toMutableSet()
            needsNewRows.removeAll(exists)

            recycleRowScrollers(hasNoGoodRows)
            for (newRow in needsNewRows) {
                displayRowScroller(newRow)
            }
            if (hasNoGoodRows.isNotEmpty() || needsNewRows.isNotEmpty()) {
                postVisibleIndexesAfterVisibleRowsChanged()
            }
        }
        newsListContainer?.setOnRefreshListener(this@News3000ListController)
        contentView?.isClickable = true
        // A tap counts as handled when tapAction returns anything other than NOT_HANDLED, compared
        // by identity.
        contentView?.tapHandler = { tapAction(it) !== SelectionItemAction.NOT_HANDLED }
        // Rows depend on the scroll view's measured size, so items are reloaded when the previous
        // width or height was zero, such as on the first layout with a real size.
        scrollView?.addOnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, oldRight: Int, oldBottom: Int ->
            if (oldRight == 0 || oldBottom == 0) {
                reloadItems()
            }
        }
        userProfile.addAppConfigListener {
            val appConfig = userProfile.appConfig
            appConfigPublishSubject.onNext(appConfig)
        }

        // The load is skipped when the config is disabled, the feed has no items or no caching
        // asset access is available yet.
        combinedNewsObservable.observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onNext = { data ->
                    if (!data.news3000Config.enable) {
                        return@subscribeBy
                    }
                    val items: List<NewsItem> = data.feed.items ?: return@subscribeBy
                    val cachingAssetAccess = AssetPackHolder.getCachingAssetAccess() ?: return@subscribeBy

                    if (data.updateParams.invalidateAds) {
                        bannerAdViewProvider?.invalidateWithoutResizeCallbacks()
                    }

                    if (section.startsWith("http")) {
                        section = data.feed.section?.name ?: section
                    }

                    feedStylingController?.let {
                        it.load(
                            items,
                            data.feed.contentHash ?: UUID.randomUUID().toString(),
                            data.feed.section,
                            data.news3000Config,
                            cachingAssetAccess,
                            data.textScale,
                            ViewInfo(colorMode(view.context), data.density, data.rect),
                            data.updateParams.force,
                            mapOf("feedURL" to (feedUrl ?: ""))
                        )
                    }
                }).disposeIn(
            disposeBag
        )

        // View info is given to the styling controller before any load can run.
        feedStylingController?.setNewViewInfo(
            ViewInfo(
                colorMode(view.context),
                displayInfo.density,
                displayInfo.rect
            )
        )

        // The initial app config and display info are pushed from the CPU pool; display info is
        // one of the four inputs the combined stream needs.
        cpuPoolExecutor.execute {
            val appConfig = userProfile.appConfig
            appConfig?.let {
                appConfigPublishSubject.onNext(it)
            }
            displayInfoPublishSubject.onNext(displayInfo)
        }

        // A 300 ms debounce plus distinctUntilChanged means only settled scroll positions with a
        // changed row set reach the mapping, which runs on the UI thread because it reads
        // rowViewControllers.
        val debouncedIndexes = visibleIndexesOnScrollingChangedPublisher
                .debounce(300L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
        debouncedIndexes
                .observeOn(UiScheduler.scheduler)
                .map { visibleIndexesOnRows(it) }
                .map { articlesForIndexes(it) }
                .subscribe(visibleNewsArticlesPublisher)

        // combineLatest keeps the last UpdateParameters, so if this value stayed latest, every
        // later feed or display change would force a layout and invalidate ads again.
        updatePublishSubject.onNext(
            UpdateParameters.makeInvalidateAds()
        )

        // Ensure redundant invalidation is not called.
        AndroidVersionUtils.currentLooperHandler().postDelayed(0) {
                updatePublishSubject.onNext(
                    UpdateParameters.makeNone()
                )
            }
        
        // Text comes from the locale context held in LocaleContextHolder.
        val loadingFailedText = localeContext.getString(R.string.ui_news_loading_failed_text)
        loadingFailedView?.text = loadingFailedText
    }

    /**
     * Indexes out of range, and items with no article along the chain, are dropped. Example: index
     * (5, 0) with three rows gives no entry.
     */
    internal fun articlesForIndexes(indexes: Collection<NewsListIndex>): List<NewsArticle> {
        return indexes.mapNotNull {
            positionedItems.getOrNull(it.row)?.getOrNull(it.item)?.article?.articleItem?.articleInfo?.article
        }
    }

    private fun addChild(controller: News3000RowScrollViewController) {
        contentView?.addView(controller.scrollView)
    }

    /**
     * Reuses the most recently pooled scroller, or creates one when the pool is empty.
     */
    private fun dequeueRowScroller(): News3000RowScrollViewController {
        var scroller = if (unusedRowViewControllers.isEmpty()) null else unusedRowViewControllers.removeAt(unusedRowViewControllers.lastIndex)
        scroller = if (scroller == null) News3000RowScrollViewController(view.context) else scroller

        return scroller
    }

    /**
     * Example: 360 by 640 dp at density 3.0 gives a rect of 360 by 640 and a screen size of 1080
     * by 1920 px; scaledDensity 3.3 gives a text scale of 1.1.
     */
    private fun displayInfo(configuration: Configuration): DisplayInfo {
        val metrics = view.resources.displayMetrics
        val height = configuration.screenHeightDp
        val width = configuration.screenWidthDp
        val scale = metrics.density.toDouble()
        val textScale = (metrics.scaledDensity / metrics.density).toDouble()
        val rect =
            LayoutRect(0.0, 0.0, width.toDouble(), height.toDouble())
        val screenSize = Size(rect.width * scale, rect.height * scale)

        return DisplayInfo(rect, scale, textScale, screenSize)
    }

    /**
     * Requires frames and rowFrames to hold an entry for row. removeFromParent runs before
     * addChild because a view cannot have two parents. The frame spans the full view width
     * converted to points, at the row's y and height.
     */
    private fun displayRowScroller(row: Int) {
        val rowContents = frames[row]
        val controller = dequeueRowScroller()
        controller.setRowData(rowContents, row)
        controller.delegate = WeakReference(this)
        rowViewControllers[row] = controller
        controller.removeFromParent()
        addChild(controller)
        controller.scrollView.setFrame(
                0.0,
                rowFrames[row].y,
                pxToPoints(view.width.toDouble()),
                rowFrames[row].height
        )
        controller.reloadItems()
    }

    /**
     * Adds a margin of a tenth of the viewport height above and two tenths below, so rows near the
     * edge are attached before they scroll in.
     */
    private val visibleRows: List<Int>
        get() {
            val extraHeightRatio = 0.1
            return visibleRowsWithExtraHeightRatio(extraHeightRatio)
        }

    /**
     * External URLs take precedence, then a custom opener, then pushing an article fragment.
     * Dynamic feed content is passed only when dynamicContent is set and both feedUrl and
     * feedProvider exist. Returns the push result in the last case, otherwise true.
     */
    internal fun onArticleClick(article: NewsArticle): Boolean {
        when {
            article.externalBrowserUrl != null -> {
                externalUrlOpenPublisher.onNext(article.externalBrowserUrl!!)
            }
            articleOpener != null -> {
                articleOpener.invoke(article)
            }
            else -> {
                NewsArticleFragment.pushNewsArticleFragment(
                    activity,
                    userProfile,
                    feedConfiguration.articlesDisplayConfiguration,
                    feedConfiguration.adSlotIdentifier,
                    NavigationSource.SectionFront(section),
                    article,
                    groupId,
                    backTitle = forcedBackTitle,
                    dynamicFeedContent = if (dynamicContent && feedUrl != null && feedProvider != null) NewsArticleFragment.DynamicFeedContent(feedUrl, feedProvider) else null
                ).let {
                    return it
                }
            }
        }
        return true
    }

    /**
     * A zero ratio reports only rows that intersect the viewport itself.
     */
    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        val rows = visibleRowsWithExtraHeightRatio(0.0)
        visibleIndexesOnScrollingChangedPublisher.onNext(rows.toSet())
    }

    /**
     * An unknown row is logged and ignored; otherwise the scroller is detached and reset before it
     * goes back into the pool.
     */
    private fun recycleRowScroller(row: Int) {
        val controller = rowViewControllers[row]
        if (controller == null) {
            Log.error("No scroller found at $row")
            return
        }

        controller.removeFromParent()
        controller.prepareForReuse()
        rowViewControllers.remove(row)
        unusedRowViewControllers.add(controller)
    }

    private fun recycleRowScrollers(rows: Set<Int>) {
        for (row in rows) {
            recycleRowScroller(row)
        }
    }

    /**
     * Moves work to the UI thread because reloadItems asserts the main thread.
     */
    private fun reload() {
        UiThreadExecutor.execute {
            reloadItems()
            postVisibleIndexesAfterVisibleRowsChanged()
        }
    }

    /**
     * Recycles every row, fetches frames again and shows only the visible rows. The content height
     * is the maxY of the union of all row frames; rows ending at 200 and 450 give dpToPixels(450).
     * With no rows it returns before resizing, so the old height remains.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()

        val contentView = contentView ?: return
        removeAllViews()
        val delegate = delegate.get()
        frames = delegate?.itemFrames(this) ?: listOf()
        rowFrames = frames.map { frames -> frames.reduceOrNull { a, b -> a.union(b) } ?: LayoutRect.zero }

        if (rowFrames.isEmpty()) {
            return
        }

        val contentHeight = rowFrames.reduce { a, b -> a.union(b)}.maxY
        contentView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(contentHeight).toInt())
        for (row in visibleRows) {
            displayRowScroller(row)
        }
    }

    /**
     * Keys are copied first because recycleRowScroller removes entries from the map while this
     * loop runs.
     */
    private fun removeAllViews() {
        for (row in rowViewControllers.keys.toIntArray()) {
            recycleRowScroller(row)
        }
    }

    /**
     * Only ACTION_UP events are handled. The row is found by hit-testing pixel row frames, and the
     * point is converted to layout points and moved by the row's horizontal scroll offset before
     * the delegate resolves the item.
     */
    private fun tapAction(event: MotionEvent?): SelectionItemAction {
        if (event == null) {
            return SelectionItemAction.NOT_HANDLED
        }
        if (event.action != MotionEvent.ACTION_UP) {
            return SelectionItemAction.NOT_HANDLED
        }

        val x = event.x
        val y = event.y
        val row = rowFrames.indexOfFirst { it.toAndroidRectInPixels().contains(x.toInt(), y.toInt()) }
        if (row == -1) {
            return SelectionItemAction.NOT_HANDLED
        }
        val controller = rowViewControllers[row] ?: return SelectionItemAction.NOT_HANDLED
        val point: LayoutPoint =
            MutableLayoutPoint(pxToPoints(x), pxToPoints(y))
                .moving(
                    pxToPoints(controller.scrollView.scrollX.toDouble()),
                    0.0
                )
        return delegate.get()?.didSelectItem(point, this) ?: SelectionItemAction.NOT_HANDLED
    }

    /**
     * Only rows with an attached scroller contribute, using that scroller's own visible item
     * indexes.
     */
    internal fun visibleIndexesOnRows(rows: Set<Int>): Set<NewsListIndex> {
        val indicies = mutableSetOf<NewsListIndex>()
        for (row in rows) {
            val controller = rowViewControllers[row] ?: continue
            for (item in controller.visibleIndexes) {
                indicies.add(NewsListIndex(row, item))
            }
        }
        return indicies
    }

    /**
     * Example: a 1000 px viewport scrolled to 500 with ratio 0.1 gives an extra 100, so the test
     * rect runs from 400 to 1700 px; matching rows are returned in row order.
     */
    private fun visibleRowsWithExtraHeightRatio(extraHeightRatio: Double): List<Int> {
        val scrollView = scrollView ?: return listOf()
        val visibleWidth = scrollView.measuredWidth
        val visibleHeight = scrollView.measuredHeight
        val topOffset = scrollView.scrollY
        val viewportSize = visibleHeight
        val extraHeight = ((viewportSize.toDouble()) * extraHeightRatio).toInt()
        val extendedRect = Rect(
                0,
                (topOffset - extraHeight),
                visibleWidth,
                topOffset + viewportSize + (extraHeight * 2)
        )
        val indexes: MutableList<Int> = mutableListOf()
        rowFrames.forEachIndexed { index, element ->
            element.toAndroidRectInPixels(rowFrame)
            if (extendedRect.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) {
                indexes.add(index)
            }
        }
        return indexes
    }

    /**
     * Hides the pull-to-refresh spinner without changing the other views.
     */
    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    /**
     * Answers a row scroller with the frames stored for its rowIndex.
     */
    override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> = frames[rowViewController.rowIndex]

    /**
     * Recomputes display info for the new configuration, updates the URL maker and view info, then
     * pushes it so a new layout pass starts.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val displayInfo = displayInfo(newConfig)
        urlMaker.updateScreenSize(displayInfo.screenSize)
        feedStylingController?.setNewViewInfo(
                ViewInfo(
                        colorMode(view.context),
                        displayInfo.density,
                        displayInfo.rect
                )
        )
        displayInfoPublishSubject.onNext(displayInfo)
    }

    /**
     * Clearing the bag disposes the subscriptions made in init. For dynamic content, the holder's
     * styling controller for this id is also invalidated.
     */
    fun onDestroyView() {
        scrollView = null
        contentView = null
        progressBar = null
        loadingFailedView = null
        newsListContainer = null
        layoutViewProvider = null
        feedStylingController = null
        disposeBag.clear()
        if (dynamicContent) {
            FeedStylingControllerHolder.invalidateFeedStylingController(id)
        }
    }

    /**
     * The view model is updated even for a null feed; only a feed that differs from the stored one
     * by equality is published, from the CPU pool, and its banner ads are preloaded.
     */
    fun onFeedUpdated(feed: NewsFeed?) {
        setViewModel(ViewModel.newLoadedViewModel(feed))
        val oldFeed = this.feed
        if (feed == null) {
            return
        }
        if (oldFeed == null || oldFeed != feed) {
            this.feed = feed

            cpuPoolExecutor.execute {
                newsFeedPublishSubject.onNext(feed)
            }

            feed.bannerAds?.let { ads ->
                bannerAdViewProvider?.preloadAds(ads.toList())
            }
        }
    }

    override fun onRefresh() {
        requestFeedRefreshPublisher.onNext(Unit)
    }

    override fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController) {
        delegate.get()?.releaseView(view, this)
    }

    /**
     * Causes the controller to scroll to the top of its contents.
     */
    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    fun setBackgroundColor(color: Int) {
        contentView?.setBackgroundColor(color)
    }

    /**
     * The progress bar is always hidden; the refresh spinner shows while loading or refreshing.
     */
    fun setViewModel(viewModel: ViewModel) {
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer?.isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
    }

    /**
     * Throws when the delegate is gone, since a row asked for a view that nothing can supply.
     */
    override fun viewAt(x: Int, rowViewController: News3000RowScrollViewController): NewsItemView? {
        val delegate = delegate.get() ?: error("Delegate was nil but received a delegate call from a row")
        return delegate.viewAt(NewsListIndex(rowViewController.rowIndex, x), this)
    }

    fun viewDidAppear() {
        layoutViewProvider?.viewDidAppear()
    }

    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
    }

    val externalUrlOpenObservable: Observable<URL> get() = externalUrlOpenPublisher

    val requestFeedRefreshObservable: Observable<Unit> get() = requestFeedRefreshPublisher
    /**
     * Uses item 0 of the row as the index for the row's background.
     */
    override fun scrollableBackground(rowViewController: News3000RowScrollViewController): Int? {
        return delegate.get()?.scrollableBackground(NewsListIndex(rowViewController.rowIndex, 0), this)
    }

    /**
     * Emits the articles of visible items after scrolling settles for 300 ms.
     */
    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>> get() = visibleNewsArticlesPublisher
}
