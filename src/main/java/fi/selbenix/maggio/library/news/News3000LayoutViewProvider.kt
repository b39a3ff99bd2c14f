/*
 * Implements the list controller's delegate for a laid-out news feed: it turns positioned display
 * items from the styling controller into pooled Android views, loads their images, and turns taps
 * into actions. viewDidAppear subscribes to the computed layout, stores it in layoutOutput and
 * pings an observable; viewAt, itemFrames and scrollableBackground then read that stored layout by
 * row and item. Taps go through didSelectItem, which first looks for a clickable link span under
 * the point in the live view tree, and otherwise walks the positioned item tree to a tap target
 * that may be an anchor, a URL, a saved-article toggle or an article. Views are built from
 * viewPool, and releaseView hands their children back to it. Images come from the Picasso memory
 * cache, then the news cache, then a Picasso load, and a per-view cancel token keeps late results
 * from replacing a newer one.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.core.widget.NestedScrollView

import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayGradient
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EdgeInsets
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.PicassoHolder
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.net.URL
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Holds one layout snapshot at a time and answers the controller's delegate calls from it.
 * articleTapHandler and urlTapHandler decide what a tap does. If bannerAdViewProvider is null,
 * banner rows still get a styled view, but with no banner inside.
 */
internal class News3000LayoutViewProvider(
    private val context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    articleTapHandler: (NewsArticle) -> Boolean,
    urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?
) : News3000ListController.News3000ListControllerDelegate {
    /**
     * Emits once for each new layout stored by viewDidAppear. As a PublishSubject it does not
     * replay, so a subscriber added after an emission waits for the next layout.
     */
    private val positionedArticlesChangedPublisher: PublishSubject<Unit> = PublishSubject.create()
    private val articleTapHandler: (NewsArticle) -> Boolean = articleTapHandler
    private val urlTapHandler: (String) -> SelectionItemAction = urlTapHandler
    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles
    /**
     * Display scale rounded up. It is passed to imageURLMaker so image URLs can ask for a size
     * matching the screen density.
     */
    private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Supplies and takes back the frame, label, image, gradient and style views, so scrolling
     * reuses views instead of inflating new ones.
     */
    private val viewPool: News3000ViewPool = News3000ViewPool(context)
    /**
     * Holds the layout subscription from viewDidAppear so viewDidDisappear can dispose it.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private val picasso: Single<Picasso> = PicassoHolder.picasso
    private val picassoLruCache: Single<LruCache> = PicassoHolder.lruCache
    private val newsCache: ProviderSingleWrapper<NewsCache> = Provider.newsCache
    private val localAsyncImageProvider: LocalAsyncImageProvider = LocalAsyncImageProvider(
        { url: URL ->
            newsCacheImage(newsCache.single) { cache: NewsCache ->
                cache.asset(url)
            }
        },
        { url: URL ->
            newsCacheImage(newsCache.single) { cache: NewsCache ->
                cache.largestAssetIgnoringQueryParameters(url)
            }
        }
    )

    /**
     * Starts empty, so before the first layout arrives viewAt returns null, itemFrames returns no
     * rows, and taps outside link spans return NOT_HANDLED.
     */
    private var layoutOutput: LayoutOutput = LayoutOutput(null, listOf())

    /**
     * Finds the link span nearest the tap point in a SpannedString label and returns it only if
     * the point falls inside that span's padded box. A span that wraps across lines adds one box
     * per line, so the nearest line decides the match.
     */
    private fun customClickableSpanInLocation(point: LayoutPoint, rootView: ViewGroup, scrollView: NestedScrollView, textView: TextView): CustomClickableSpan? {
        val spannableString: SpannedString = textView.text as SpannedString
        // Collects every CustomClickableSpan over the whole text. The cast above requires the
        // caller to have checked that the text is a SpannedString.
        val spans: Array<CustomClickableSpan> = spannableString.getSpans<CustomClickableSpan>(0, textView.text.length, CustomClickableSpan::class.java)

        val foundSpans: MutableList<Pair<LayoutRect, CustomClickableSpan>> = mutableListOf<Pair<LayoutRect, CustomClickableSpan>>()
        for (span in spans) {
            val spanStart: Int = spannableString.getSpanStart(span)
            val spanEnd: Int = spannableString.getSpanEnd(span)
            val targetRect: Rect = Rect()

            val textLayout: Layout = textView.layout
            val startLeft: Double = textLayout.getPrimaryHorizontal(spanStart).toDouble()
            val endRight: Double = textLayout.getPrimaryHorizontal(spanEnd).toDouble()
            val startLine: Int = textLayout.getLineForOffset(spanStart)
            val endLine: Int = textLayout.getLineForOffset(spanEnd)
            // For each line the span covers, getLineBounds gives the line's vertical extent, and
            // the left and right edges are then adjusted to where the span actually starts and
            // ends.
            for (line in startLine..endLine) {
                textLayout.getLineBounds(line, targetRect)
                val xOffset: Int = textView.left + textView.paddingLeft
                // Only the first line starts at the span's start offset; later lines start at the
                // text's left edge plus padding.
                if (line == startLine) {
                    targetRect.left += (xOffset + startLeft).toInt()
                } else {
                    targetRect.left += xOffset
                }
                // A single-line span is exactly as wide as its start-to-end distance. A middle
                // line runs to the label's right padding edge. The last line ends at the span end
                // offset.
                if (startLine == endLine) {
                    targetRect.right = (targetRect.left + endRight - startLeft).toInt()
                } else if (line != endLine) {
                    targetRect.right = textView.right - textView.paddingRight
                } else {
                    targetRect.right = (targetRect.left + endRight).toInt()
                }

                // Converts the rectangle from the label's coordinates to the root view's, so spans
                // in different labels can be compared.
                rootView.offsetDescendantRectToMyCoords(textView, targetRect)

                // Converts pixels to points and shifts down by the scroll offset, putting the rect
                // in the same scrolled-content space as the tap point.
                val targetFrame: LayoutRect = LayoutRect(
                    pxToPoints(targetRect.left),
                    pxToPoints(targetRect.top),
                    pxToPoints(targetRect.width()),
                    pxToPoints(targetRect.height())
                ).moving(deltaX = 0.0, deltaY = pxToPoints(scrollView.scrollY))

                foundSpans.add(Pair(targetFrame, span))
            }
        }

        // Chooses the span box whose centre is closest to the tap by straight-line distance; with
        // no spans the result is null.
        val nearestSpan: Pair<LayoutRect, CustomClickableSpan>? = foundSpans.minByOrNull { (frame, _) ->
            val spanPoint: Point = Point(frame.midX.toInt(), frame.midY.toInt())
            val deltaX: Double = (spanPoint.x - point.x)
            val deltaY: Double = (spanPoint.y - point.y)
            sqrt(deltaX.pow(2.0) + deltaY.pow(2.0))
        }

        // Each side of the nearest box grows by 20% of its size. A box at (10, 50) sized 100 by 20
        // accepts points with x from -10 to 130 and y from 46 to 74.
        val allowedPadding: Double = 0.2
        if (nearestSpan != null) {
            val (frame, span) = nearestSpan
            val allowedTapArea: LayoutRect = LayoutRect(
                x = frame.x - frame.width * allowedPadding,
                y = frame.y - frame.height * allowedPadding,
                width = frame.width + frame.width * allowedPadding * 2.0,
                height = frame.height + frame.height * allowedPadding * 2.0
            )
            if (allowedTapArea.contains(point)) {
                return span
            }
        }
        return null
    }

    /**
     * Returns the deepest display item under the point, or null if the point misses item. Frames
     * of children are relative to their parent, so rootFrame carries the summed origin down the
     * tree; the top-level call passes LayoutRect.zero.
     */
    private fun drillToTapTarget(item: PositionedItem, point: LayoutPoint, rootFrame: LayoutRect, depth: Int = 0): DisplayItem? {
        val scrolledFrame: LayoutRect = item.frame.moving(rootFrame.origin.x, rootFrame.origin.y)
        if (!scrolledFrame.contains(point)) {
            return null
        }

        // Recurses into every child with the accumulated frame. Children that miss the point drop
        // out as null.
        val collectedTaps: List<DisplayItem?> = item.children.mapNotNull { child: PositionedItem? ->
            drillToTapTarget(child!!, point, scrolledFrame, depth + 1)
        }
        // Among the children that hit, takes the last one that has a tap target. showItems adds
        // children in list order, so the last one is the one drawn on top.
        var tapTarget: DisplayItem? = collectedTaps.findLast { displayItem: DisplayItem? -> displayItem!!.tapTarget != null }

        // With no child target, the item itself is returned even when its own tapTarget is null.
        // The caller then finds no matching target type and reports NOT_HANDLED.
        if (tapTarget == null) {
            tapTarget = item.displayItem
            if (tapTarget.tapTarget != null) {
                // nothing to do here, this is the displayItem we want in `tapTarget`
            }
        }
        return tapTarget
    }

    /**
     * Depth-first search of the live view tree for the first TextView whose text is a
     * SpannedString, whose bounds hold the point, and which has a link span close enough to it.
     */
    private fun drillToTapTargetLabel(
        view: View,
        point: LayoutPoint,
        rootView: ViewGroup,
        scrollView: NestedScrollView
    ): View? {
        if (view is TextView) {
            val textView: TextView = view
            if (textView.text is SpannedString && viewContains(textView, rootView, scrollView, point)
                && customClickableSpanInLocation(point, rootView, scrollView, textView) != null) {
                return textView
            }
        }

        if (view !is ViewGroup) {
            return null
        }

        // children is a lazy sequence, so firstOrNull stops the search at the first subtree that
        // yields a label.
        return view.children
            .mapNotNull { child -> drillToTapTargetLabel(child, point, rootView, scrollView) }
            .firstOrNull()
    }

    /**
     * Searches every row's top-level items in order and returns the first frame whose styling
     * anchor matches.
     */
    private fun findPositionedItemFrame(layoutOutput: List<List<ListPositionedItem>>, anchor: String): LayoutRect? {
        for (item in layoutOutput.flatten()) {
            val result: LayoutRect? = findPositionedItemFrame(item.positionedItem, anchor)
            if (result != null) {
                return result
            }
        }
        return null
    }

    /**
     * Builds a banner row: the row's styling is drawn first, then the provider's banner view is
     * placed inside it at the padding's top edge.
     */
    private fun makeBannerAdView(index: NewsListIndex, ad: ListPositionedItem.BannerAd): NewsItemView {
        val bannerAd: NewsBannerAd = ad.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val view: NewsItemView = NewsItemView(context)
        showItem(ad.positionedItem, view)
        val bannerAdView: BannerAdView? = bannerAdViewProvider?.bannerViewForBanner(bannerAd)
        if (bannerAdView != null) {
            // An Android view can have only one parent. A banner view still attached elsewhere is
            // removed first so addView does not throw.
            if (bannerAdView.parent != null) {
                (bannerAdView.parent as ViewGroup).removeView(bannerAdView)
            }

            val displayItem: DisplayItem = ad.positionedItem.displayItem
            val padding: EdgeInsets? = if (displayItem is DisplayItem.Styling) { displayItem.padding } else { null }
            // A change of the banner's top or bottom gives its row the banner's height (plus the
            // padding), which moves the later rows and publishes the new frames.
            bannerAdView.setHeightChangeListener(View.OnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (top != oldTop || bottom != oldBottom
                ) {
                    // Example: if the banner is 250 points tall and padding.height is 16, the
                    // row's height becomes 266. With no Styling padding only the banner's height
                    // is used.
                    feedStylingController.changeItemHeight(index, pxToPoints(bottom - top) + (padding?.height ?: 0.0))
                }
            })
            val paddingTop: Double = if (padding != null) { padding.top } else { 0.0 }
            view.addView(bannerAdView)
            // Places the banner at x 0 and y equal to the padding's top, so it sits below the
            // styled top inset.
            bannerAdView.setOrigin(LayoutRect.point(x = 0.0, y = paddingTop))
        }
        return view
    }

    /**
     * Builds a normal row view with clipping turned off, so child content such as shadows may draw
     * outside the row's bounds.
     */
    private fun makeView(item: ListPositionedItem): NewsItemView {
        val view: NewsItemView = NewsItemView(context)
        view.setClipChildren(false)
        view.setClipToOutline(false)
        view.setClipToPadding(false)
        showItem(item.positionedItem, view)
        return view
    }

    /**
     * Top-level items must be Styling; any other kind throws. The row gets the item's frame, and a
     * pooled container of the same size at origin zero holds the children, whose frames are
     * relative to it.
     */
    private fun showItem(item: PositionedItem, view: NewsItemView) {
        val colorMode: ColorMode = context.colorMode()
        when (val displayItem: DisplayItem = item.displayItem) {
            is DisplayItem.Text, is DisplayItem.Image, is DisplayItem.Rectangle, is DisplayItem.Spacer ->  throw IllegalStateException("Unexpected top-level display item in $item")
            is DisplayItem.Styling -> {
                // another FrameLayout in the cell that has no offset but the
                // size of the whole cell itself
                val guaranteeContainingFrameLayout: FrameLayout = viewPool.dequeueView()
                guaranteeContainingFrameLayout.setClipChildren(false)
                guaranteeContainingFrameLayout.setClipToOutline(false)
                guaranteeContainingFrameLayout.setClipToPadding(false)
                view.addView(guaranteeContainingFrameLayout)
                view.setFrame(item.frame)
                // Taking the frame first and then resetting the origin gives the container the
                // row's size while keeping it at the row's top-left.
                guaranteeContainingFrameLayout.setFrame(item.frame)
                guaranteeContainingFrameLayout.setOrigin(LayoutPoint.zero)
                guaranteeContainingFrameLayout.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                showItems(item.children, guaranteeContainingFrameLayout, guaranteeContainingFrameLayout, colorMode)
            }
        }
    }

    /**
     * Adds one view per display item to outerView, in list order, so later items draw above
     * earlier ones. Styling items recurse with their own card as the new outerView, and Spacer
     * items add nothing.
     */
    @SuppressLint("WrongConstant")
	private fun showItems(items: List<PositionedItem>, outerView: FrameLayout, containingView: FrameLayout, colorMode: ColorMode) {
        for (item in items) {
            when (val displayItem: DisplayItem = item.displayItem) {
                is DisplayItem.Text -> {
                    run {
                        val textItem: DisplayItem.Text = item.displayItem as DisplayItem.Text
                        // A label sits inside a wrapper. The wrapper takes the item's frame and
                        // background, and the label fills it minus the text item's padding.
                        val labelWrapper: LabelWrapper = viewPool.dequeueLabelWrapper()
                        labelWrapper.setClipChildren(false)
                        labelWrapper.setClipToOutline(false)
                        labelWrapper.setClipToPadding(false)
                        outerView.addView(labelWrapper)
                        labelWrapper.setFrame(item.frame)
                        val labelFrame: LayoutRect = LayoutRect(0.0, 0.0, item.frame.width, item.frame.height)
                        val label: TextView = labelWrapper.label
                        // The first argument is the extra spacing added per line, the second the
                        // line-height multiplier.
                        label.setLineSpacing(
                            textItem.lineSpacing.toFloat(),
                            textItem.lineHeightMultiplier.toFloat()
                        )
                        label.setLetterSpacing(textItem.letterSpacing.toFloat())
                        label.includeFontPadding = true
                        label.maxLines = Int.MAX_VALUE
                        // These setters exist only from the API level checked, so older devices
                        // keep the TextView defaults.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            label.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                            label.textDirection = 6
                            label.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            label.justificationMode = Layout.JUSTIFICATION_MODE_NONE
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            label.isFallbackLineSpacing = true
                        }
                        // Text is set before the label's frame is applied, so sizing uses the
                        // final text and the padded frame.
                        label.text = textItem.spannableString
                        label.setFrame(labelFrame.inset(textItem.padding))
                        labelWrapper.setFrame(item.frame)
                        labelWrapper.setBackgroundColor(textItem.backgroundColor.color(colorMode))
                    }
                }
                is DisplayItem.Image -> {
                    run {
                        val imageItem: DisplayItem.Image = item.displayItem as DisplayItem.Image
                        val imageView: NewsImageView = viewPool.dequeueImageView()
                        // The token belongs to the pooled image view. Once cancelled, asynchronous
                        // loads that check it leave the view alone.
                        val cancelToken: CancelToken = imageView.getCancelToken()
                        if (imageView.getImageView().getDrawable() != null) {
                            Log.debug("Image in image view is not null")
                        }
                        if (cancelToken.isCancelled) {
                            Log.debug("Image loading has been cancelled for this image")
                        }
                        outerView.addView(imageView)
                        imageView.setFrame(item.frame)
                        imageView.setCardBackgroundColor(imageItem.backgroundColor.color(colorMode))
                        imageView.setElevation(0.0f)
                        when (imageItem.mode) {
                            ImageNode.Mode.FIT -> imageView.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER)
                            ImageNode.Mode.FILL -> imageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP)
                        }
                        when (imageItem.imageCrop) {
                            ImageNode.Crop.NONE -> imageView.setRadius(0.0f)
                            // A corner radius of half the width, in pixels, makes a square frame a
                            // circle; with NONE the corners stay square.
                            ImageNode.Crop.CIRCLE -> imageView.setRadius((dpToPixels(item.frame.width) / 2.0).toFloat())
                        }

                        // When the token is cancelled, any Picasso request still bound to this
                        // image view is dropped.
                        cancelToken.whenCancelled {
                            picasso.subscribeBy { it: Picasso -> it.cancelRequest(imageView.getImageView()) }
                        }

                        when (val content: DisplayItem.Image.ImageContent = imageItem.content) {
                            is DisplayItem.Image.ImageContent.URL -> {
                                // A null URL leaves the image view with only its background
                                // colour.
                                val url: URL? = imageURLMaker.layoutUrl(imageItem, screenScale, imageItem.mode.getScaledImageMode())
                                if (url != null) {
                                    // The Picasso memory cache is checked first, under the URL
                                    // followed by a newline and under the bare URL. A hit is shown
                                    // at once, and no other source is tried.
                                    picassoLruCache
                                        .subscribeBy { lruCache: LruCache ->
                                            var bitmap: Bitmap? = lruCache["$url\n"]
                                            if (bitmap == null) {
                                                bitmap = lruCache[url.toString()]
                                            }

                                            if (bitmap != null) {
                                                imageView.getImageView().setImageBitmap(bitmap)
                                                return@subscribeBy
                                            }

                                            localAsyncImageProvider.existingImage(url)
                                                .subscribeBy { (image): Optional<Bitmap> ->
                                                    if (image != null && !cancelToken.isCancelled) {
                                                        imageView.getImageView().setImageBitmap(image)
                                                    } else if (!cancelToken.isCancelled) {
                                                        localAsyncImageProvider.largestImageIgnoringQueryParameters(url)
                                                            .subscribeBy { (image2): Optional<Bitmap> ->
                                                                if (image2 != null && !cancelToken.isCancelled) {
                                                                    imageView.getImageView().setImageBitmap(image2)
                                                                    // Example: a 400 by 300 bitmap has aspect 1.33 and a
                                                                    // 300 by 300 view has 1.0. They differ, so the image
                                                                    // is centre-cropped instead of stretched or
                                                                    // letterboxed.
                                                                    val bitmapAspect: Double = image2.width.toDouble() / image2.height
                                                                    val viewAspect: Double = imageView.getImageView().width.toDouble() / imageView.getImageView().height
                                                                    if (!bitmapAspect.almostEquals(viewAspect)) {
                                                                        imageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP)
                                                                    }
                                                                }
                                                            }

                                                        picasso.subscribeBy { picasso: Picasso ->
                                                            if (!cancelToken.isCancelled) {
                                                                picasso.load(url.toString())
                                                                    .config(Bitmap.Config.RGB_565)
                                                                    .priority(Picasso.Priority.HIGH)
                                                                    .tag(cancelToken)
                                                                    .noFade()
                                                                    .into(imageView.getImageView(), object : Callback {
                                                                        public override fun onSuccess() {
                                                                            cancelToken.cancel()
                                                                        }

                                                                        public override fun onError(e: Exception) {
                                                                        }
                                                                    })
                                                            }
                                                        }
                                                    }
                                                }
                                        }
                                }
                            }
                            is DisplayItem.Image.ImageContent.Image -> {
                                // Content that already holds a drawable is shown directly, with no
                                // loading.
                                imageView.getImageView().setImageDrawable(content.image)
                            }
                        }
                    }
                }
                is DisplayItem.Rectangle -> {
                    run {
                        val background: DisplayItem.Rectangle.Background = (item.displayItem as DisplayItem.Rectangle).background
                        // A Gradient background uses a pooled gradient view set for the current
                        // colour mode. A Color background uses a plain pooled frame filled with
                        // the colour.
                        val backgroundView: FrameLayout = when (background) {
                            is DisplayItem.Rectangle.Background.Gradient ->
                                viewPool.dequeueGradientView().apply {
                                    val gradient: DisplayGradient = background.gradient
                                    this.setGradient(
                                        gradient.startPoint,
                                        gradient.endPoint,
                                        gradient.type,
                                        gradient.colors,
                                        gradient.locations,
                                        colorMode
                                    )
                                }
                            is DisplayItem.Rectangle.Background.Color ->
                                viewPool.dequeueView().apply {
                                    this.setBackgroundColor(background.color.color(colorMode))
                                }
                        }

                        outerView.addView(backgroundView)
                        backgroundView.setFrame(item.frame)
                    }
                }
                is DisplayItem.Styling -> {
                    // A card view that draws the styling's background, border, corners and shadow.
                    // Its children are added into it by the recursive call below.
                    val styleView: PlainCardView = viewPool.dequeueStyleView()
                    styleView.setFrame(item.frame)
                    displayItem.run {
                        styleView.setCardBackgroundColor(backgroundColor.color(colorMode))
                        // A border is drawn only when both colour and width are given; its width
                        // is converted from dp to pixels.
                        if (borderColor != null && borderWidth != null) {
                            val width: Double = borderWidth.toDouble()
                            styleView.setBorderColor(borderColor.color(colorMode))
                            styleView.setBorderWidth(dpToPixels(width.toFloat()))
                        }
                        // With a near-zero radius clipping stays off, so children may overflow.
                        // With rounded corners, children, padding and outline are clipped so
                        // content follows the rounded shape.
                        if (cornerRadius.isAlmostZero()) {
                            styleView.setRadius(0.0f)
                            styleView.setClipChildren(false)
                            styleView.setClipToOutline(false)
                            styleView.setClipToPadding(false)
                        } else {
                            styleView.setRadius(dpToPixels(cornerRadius).toFloat())
                            styleView.setClipChildren(true)
                            styleView.setClipToOutline(true)
                            styleView.setClipToPadding(true)
                        }
                        // The shadow radius, in dp, becomes the card's elevation; with no shadow
                        // the elevation is reset to zero, since pooled views may keep an old
                        // value.
                        if (shadow != null) {
                            styleView.setElevation(dpToPixels(shadow.radius).toFloat())
                        } else {
                            styleView.setElevation(0.0f)
                        }
                    }
                    outerView.addView(styleView)
                    // Children of a Styling item nest inside the card, while containingView stays
                    // the row's container all the way down.
                    showItems(item.children, styleView, containingView, colorMode)
                }
                is DisplayItem.Spacer -> Unit
            }
        }
    }

    /**
     * Tests whether the point lies in childView's drawn area, using the same root-view, point-unit
     * and scroll shift as the span boxes.
     */
    private fun viewContains(childView: View, parentView: ViewGroup, scrollView: NestedScrollView, point: LayoutPoint): Boolean {
        val rect: Rect = Rect()
        childView.getDrawingRect(rect)
        parentView.offsetDescendantRectToMyCoords(childView, rect)
        val targetFrame: LayoutRect = LayoutRect(
            pxToPoints(rect.left),
            pxToPoints(rect.top),
            pxToPoints(rect.width()),
            pxToPoints(rect.height())
        ).moving(deltaX = 0.0, deltaY = pxToPoints(scrollView.scrollY))
        return targetFrame.contains(point)
    }

    /**
     * Decides what a tap at the given content point does. A link span inside a label wins first.
     * Otherwise the tap goes to the first top-level item whose frame holds the point, and its tap
     * target is tried as an anchor, URL, saved toggle, then article.
     */
    override fun didSelectItem(point: LayoutPoint, newsViewController: News3000ListController): SelectionItemAction? {
        Assertions.assertMainThread()
        val scrollView: NestedScrollView? = newsViewController.view?.findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)
        val rootView: ViewGroup? = newsViewController.view as? ViewGroup
        if (scrollView != null && rootView != null) {
            // The label search starts at the controller's root view, so labels anywhere in the
            // visible tree are considered.
            val closestLabel: View? = drillToTapTargetLabel(newsViewController.view!!, point, rootView, scrollView)
            if (closestLabel != null) {
                if (closestLabel is TextView && closestLabel.text is SpannedString) {
                    val span: CustomClickableSpan? = customClickableSpanInLocation(point, rootView, scrollView, closestLabel)
                    if (span != null) {
                        Log.info("found url, yay! ${span.getUrl()}")
                        // The URL handler may handle the link itself. Only a NOT_HANDLED result
                        // falls through to opening the URL with a system intent, which is reported
                        // as PRESENTED.
                        val action: SelectionItemAction? = urlTapHandler(span.getUrl())
                        if (action != SelectionItemAction.NOT_HANDLED) {
                            return action
                        }
                        CommonIntentLauncher.openUrl(span.getUrl(), context)
                        return SelectionItemAction.PRESENTED
                    }
                }
            }
        }

        // Top-level frames are compared with the point directly, since they are in content
        // coordinates; the first matching item in row order is taken.
        val tappedPositinedItem: ListPositionedItem? = layoutOutput.positionedItems.flatten()
            .firstOrNull { positionedItem: ListPositionedItem? ->
                positionedItem!!.positionedItem.frame.contains(point)
            }

        if (tappedPositinedItem == null) {
            return SelectionItemAction.NOT_HANDLED
        }

        val displayItem: DisplayItem? = drillToTapTarget(tappedPositinedItem.positionedItem, point, LayoutRect.zero)
        if (displayItem == null) {
            return SelectionItemAction.NOT_HANDLED
        }

        // A String target is tried first as an anchor. If no Styling item has a matching anchor,
        // the same string is handled below as a URL.
        val anchor: String? = displayItem.tapTarget as? String
        if (anchor != null) {
            val frame: LayoutRect? = findPositionedItemFrame(layoutOutput.positionedItems, anchor)
            if (frame != null) {
                // The anchor frame is converted from points to pixels, and the scroll moves by the
                // difference, so the anchor's top-left ends up at the scroll position.
                val intX: Int = dpToPixels(frame.x).toInt()
                val intY: Int = dpToPixels(frame.y).toInt()
                scrollView!!.smoothScrollBy(intX - scrollView.scrollX, intY - scrollView.scrollY)
                return SelectionItemAction.NAVIGATION_HANDLED
            }
        }

        val url: String? = displayItem.tapTarget as? String
        if (url != null) {
            val action: SelectionItemAction? = urlTapHandler(url)
            if (action != SelectionItemAction.NOT_HANDLED) {
                return action
            }
            CommonIntentLauncher.openUrl(url, context)
            return SelectionItemAction.PRESENTED
        }

        // A saved-article toggle changes the saved state in place; no navigation follows.
        val toggle: SavedArticles.Toggle? = displayItem.tapTarget as? SavedArticles.Toggle
        if (toggle != null) {
            savedArticles.toggleSaved(toggle)
            return SelectionItemAction.INTERACTION_HANDLED
        }

        // Any other target is tried as a wrapped article. If the article handler declines, the tap
        // is reported as NOT_HANDLED.
        val article: NewsArticle? = (displayItem.tapTarget as? EvaluationNamespaceArticleWrapper)?.getArticle()
        if (article == null) {
            return SelectionItemAction.NOT_HANDLED
        }

        return if (articleTapHandler(article)) SelectionItemAction.PRESENTED else SelectionItemAction.NOT_HANDLED
    }

    /**
     * Returns the frames in the same row and item shape as the stored layout, so the controller
     * can size and place rows without building views.
     */
    override fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        return layoutOutput.positionedItems
            .map { list: List<ListPositionedItem?> ->
                list.map { listPositionedItem: ListPositionedItem? ->
                    listPositionedItem!!.positionedItem.frame
                }
            }
    }

    /**
     * Takes apart a row view made by viewAt by handing each direct child's hierarchy back to the
     * pool. The row view itself is not pooled.
     */
    override fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        // The children are copied into a list before the loop, so changes to the row's child list
        // during returning do not change which children are visited.
        view.children
            .toList()
            .forEach { child: View? ->
                viewPool.returnViewHierarchy(child!!)
            }
    }

    /**
     * Returns the colour the scroll area should show behind this row: the Styling item's
     * scrollBackground in the current colour mode, or null.
     */
    override fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int? {
        Assertions.assertMainThread()
        // Both indices are bounds-checked with getOrNull, so an index outside the stored layout
        // gives null instead of throwing, after the assertion reports it.
        val positionedItem: ListPositionedItem? = layoutOutput.positionedItems
            .getOrNull(index.getRow())
            ?.getOrNull(index.getItem())
        Assertions.assertTrue(!(positionedItem == null))

        if (positionedItem == null) {
            return null
        }

        val displayItem: DisplayItem = positionedItem.positionedItem.displayItem
        val colorMode: ColorMode = context.colorMode()
        return if (displayItem is DisplayItem.Styling) {
            displayItem.scrollBackground?.color(colorMode)
        } else {
            null
        }
    }

    /**
     * Builds a fresh view for the row and item: banner items go through makeBannerAdView, others
     * through makeView. An index outside the stored layout gives null.
     */
    override fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView? {
        Assertions.assertMainThread()
        val positionedItem: ListPositionedItem? = layoutOutput.positionedItems
            .getOrNull(index.getRow())
            ?.getOrNull(index.getItem())
        Assertions.assertTrue(!(positionedItem == null))

        var view: NewsItemView? = null
        if (positionedItem is ListPositionedItem.BannerAd) {
            view = makeBannerAdView(index, positionedItem)
        } else if (positionedItem != null) {
            view = makeView(positionedItem)
        }
        return view
    }

    /**
     * Subscribes to layout results for as long as the view is shown. Each result replaces the
     * stored layout before observers are told, so they read the new one.
     */
    fun viewDidAppear() {
        feedStylingController.getPositionedArticles()
            .subscribeBy { layoutOutput: LayoutOutput ->
                this.layoutOutput = layoutOutput
                positionedArticlesChangedPublisher.onNext(Unit)
            }.disposeIn(disposeBag)
    }

    fun viewDidDisappear() {
        // clear() disposes the current subscriptions but leaves the bag usable, so a later
        // viewDidAppear can add a new one.
        disposeBag.clear()
    }

    /**
     * Looks for a Styling item whose anchor, with "#" in front, equals the given anchor;
     * styling.anchor "top" matches "#top". Non-Styling items are not searched. A match in a child
     * has its parent's origin added, so the returned frame is in the caller's coordinates.
     */
    private fun findPositionedItemFrame(item: PositionedItem, anchor: String): LayoutRect? {
        val styling: DisplayItem.Styling? = item.displayItem as? DisplayItem.Styling
        if (styling != null) {
            if ("#${styling.anchor}" == anchor) {
                return item.frame
            }

            for (child in item.children) {
                val result: LayoutRect? = findPositionedItemFrame(child, anchor)
                if (result != null) {
                    return LayoutRect(
                        item.frame.origin.x + result.origin.x,
                        item.frame.origin.y + result.origin.y,
                        result.width,
                        result.height)
                }
            }
        }

        return null
    }

    /**
     * Lets the controller reload when the layout changes; each emission follows an update of the
     * stored layout.
     */
    fun getPositionedArticlesChangedObservable(): Observable<Unit> {
        return this.positionedArticlesChangedPublisher
    }
}

/**
 * Runs [newsCacheBlock] on the cache to get the related cached asset and creates a bitmap from it to be used with the views.
 */
fun newsCacheImage(
    newsCacheSingle: Single<NewsCache>,
    newsCacheBlock: suspend (NewsCache) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap>> {
    // The suspend lookup runs in a coroutine on the Default dispatcher, and its result, which may
    // be absent, is wrapped in an Optional.
    return newsCacheSingle.flatMap { newsCache ->
        coroutineSingle(CoroutineScope(Dispatchers.Default)) {
            Optional(newsCacheBlock(newsCache))
        }
    }.observeOn(Schedulers.from(ExecutorPool.cpuExecutor)) // decode on a CPU thread
        .map { cachedAsset ->
            // No asset, or data that does not decode, gives an empty Optional.
            Optional(cachedAsset.value?.data?.let {
                // decodeByteArray returns null for bytes it cannot decode, so those also become an
                // empty Optional.
                BitmapFactory.decodeByteArray(it, 0, it.size)
            })
        }.observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) } // return null for failed
}
