/*
 * Lays out a news feed off the calling thread and publishes the result through Rx subjects. load
 * and changeItemHeight both run on one single-thread executor, so the remembered source and the
 * cached layout are touched in submission order. load builds a driver for the view, positions the
 * items in rows, adjusts frames for measured banner ad views, caches the result, then emits the
 * found images and the layout. If the source is unchanged and the call is not forced, load emits
 * on the skip observable instead. setNewViewInfo emits empty output on the caller's thread when
 * the view info differs.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors

class FeedStylingController(val driverFactory: DriverFactory) {
    /**
     * Serializes load and changeItemHeight, which read and write source and layoutOutputCache
     * without locks.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val log: StylingLog = StylingLog()
    /**
     * Behavior subjects replay the latest value to new subscribers, while the skip subject only
     * reaches current ones.
     */
    private val positionedArticlesSubject: BehaviorSubject<LayoutOutput> = BehaviorSubject.create()
    private val imagesSubject: BehaviorSubject<List<DisplayItem.Image>> = BehaviorSubject.create()
    private val skipLayoutSubject: PublishSubject<Unit> = PublishSubject.create()
    private var source: Source? = null
    var adStorage: FrontSectionBannerAdStorage? = null
    /**
     * Null until the first successful load, and changeItemHeight mutates it in place.
     */
    private var layoutOutputCache: LayoutOutput? = null

    /**
     * Data-class equality over all three fields decides skipping, so a change in saved article ids
     * alone forces a relayout.
     */
    data class Source(
        val feedHash: String,
        val viewInfo: ViewInfo,
        val savedArticleIds: Set<String>,
    )

    fun load(
        items: List<NewsItem>,
        feedHash: String,
        section: NewsFeedSection?,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        viewWidth: Double,
        viewInfo: ViewInfo,
        forced: Boolean,
        logContext: Map<String, Any>? = null
    ) =
        load(items, feedHash, FeedSectionInfo(section), spec, assetAccess, viewWidth, viewInfo, forced, logContext)


    /**
     * A null source also counts as different. source is not cleared, so a later unforced load with
     * the old view info and feed is skipped.
     */
    fun setNewViewInfo(viewInfo: ViewInfo) {
        if (source?.viewInfo != viewInfo) {
            invalidate()
        }
    }

    fun load(
        items: List<NewsItem>,
        feedHash: String,
        sectionInfo: FeedSectionInfo,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        viewWidth: Double,
        viewInfo: ViewInfo,
        forced: Boolean,
        logContext: Map<String, Any>? = null
    ) {
        Log.debug("Start feed layout")

        // load returns at once, and all layout work and emissions happen on the executor thread.
        executor.execute {
            // Cleared per run so context from an earlier load does not carry into this one.
            log.clearContext()
            logContext?.let {
                log.addContext(it)
            }
            // Saved ids are read when the task runs, with null treated as an empty set.
            val newSource = Source(feedHash, viewInfo, driverFactory.savedArticles.currentArticles.value ?: setOf())
            if (newSource != source || forced) {
                // Set before driver creation, so if the driver is null, repeating the same
                // unforced load is skipped.
                source = newSource
                val driver = driverFactory.makeDriver(assetAccess, spec, log, sectionInfo, viewWidth, viewInfo)
                if (driver == null) {
                    log.warn("Couldn't create a driver for view", context = mapOf("viewInfo" to viewInfo))
                    return@execute
                }

                // Each inner list is one row of positioned items.
                val positionedItems = driver.process(items, spec)
                // Runs before caching and emitting so observers only see ad-adjusted frames.
                changeItemHeightsWithAds(positionedItems)
                val newLayoutOutput = LayoutOutput(
                    driver.screenLayouter.backgroundColor?.toColorGroup(),
                    positionedItems
                )
                layoutOutputCache = newLayoutOutput
                // Only rows whose first item is an article contribute, so articles in a row
                // starting with a title or ad are left out.
                val positionedArticles = positionedItems
                    .mapNotNull { positionedItem ->
                        if (positionedItem.firstOrNull() is ListPositionedItem.Article) {
                            positionedItem.mapNotNull { (it as? ListPositionedItem.Article)?.positionedArticle }
                        } else null
                    }
                imagesSubject.onNext(FeedStylingControllerKt.findImages(positionedArticles.flatten()))
                positionedArticlesSubject.onNext(newLayoutOutput)
            } else {
                Log.debug("Skipping layout because source didn't change")
                skipLayoutSubject.onNext(Unit)
            }
        }
    }

    /**
     * Walks rows in order, carrying the summed growth of banner ads seen so far into each later
     * frame's y. An ad's own frame takes only earlier growth. Example: an ad of height 100 whose
     * view measures 130 dp with padding 10 becomes 140, adding 40 for everything after it.
     */
    private fun changeItemHeightsWithAds(positionedItems: List<List<ListPositionedItem>>) {
        var heightIncrement = 0.0
        // Without ad storage no frame changes.
        val adStorage = adStorage ?: return
        for (positionedItem in positionedItems) {
            for (item in positionedItem) {
                when (item) {
                    is ListPositionedItem.Article -> {
                        with(item.positionedArticle.positionedItem.frame) {
                            val newValue = moving(0.0, heightIncrement)
                            y = newValue.y
                        }
                    }
                    is ListPositionedItem.SectionTitle -> {
                        with(item.title.positionedItem.frame) {
                            val newValue = moving(0.0, heightIncrement)
                            y = newValue.y
                        }
                    }
                    is ListPositionedItem.BannerAd -> {
                        val bannerAd = item.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                        with(item.bannerAd.positionedItem.frame) {
                            val newValue = moving(0.0, heightIncrement)
                            y = newValue.y
                        }
                        // Ads with no stored view keep their laid-out height.
                        val view = adStorage.get(bannerAd.id)
                        if (view != null) {
                            val frame = item.bannerAd.positionedItem.frame
                            val styling = item.bannerAd.positionedItem.displayItem as? DisplayItem.Styling
                            val padding = styling?.padding?.height ?: 0.0
                            // Pixel height is converted to dp, and the styling padding adds 0 when
                            // the item is not styling.
                            val height = Helpers.convertPixelsToDp(view.context, view.height.toFloat()) + padding
                            val increment = height - frame.height
                            frame.height = height
                            heightIncrement += increment
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the height of every item in index.row and adds the difference to the y of all items in
     * later rows. Example: row 3 going from 200 to 250 moves rows 4 onward down by 50. A row index
     * past the end changes nothing but still re-emits.
     */
    fun changeItemHeight(index: NewsListIndex, height: Double) {
        executor.execute {
            // Does nothing before the first successful load.
            val layoutOutput = layoutOutputCache ?: return@execute
            var heightIncrement = 0.0
            for ((row, positionedItem) in layoutOutput.positionedItems.withIndex()) {
                for (item in positionedItem) {
                    if (row == index.row) {
                        if (positionedItem.size > 1) {
                            Log.error("This method should only used to increase the height of single item in a row")
                        }
                        // With several items in the row, the increment comes from the last one.
                        heightIncrement = height - item.positionedItem.frame.height
                        item.positionedItem.frame.height = height
                    } else if (row > index.row) {
                        item.positionedItem.frame.y += heightIncrement
                    }
                }
            }
            // Re-emits the same mutated instance rather than a copy.
            positionedArticlesSubject.onNext(layoutOutput)
        }
    }

    /**
     * Runs on the caller's thread and keeps layoutOutputCache, so a later changeItemHeight
     * re-emits the old layout.
     */
    private fun invalidate() {
        val images = emptyList<DisplayItem.Image>()
        imagesSubject.onNext(images)
        positionedArticlesSubject.onNext(LayoutOutput(null, emptyList()))
    }

    fun getImagesObservable(): Observable<List<DisplayItem.Image>> {
        return imagesSubject
    }

    fun getPositionedArticles(): Observable<LayoutOutput> {
        return positionedArticlesSubject
    }

    /**
     * Fires once per skipped load with nothing to carry.
     */
    fun getSkipLayoutObservable(): Observable<Unit> {
        return skipLayoutSubject
    }
}
