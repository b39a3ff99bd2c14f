/*
 * Shows a list of editions as a grid of cover images with titles underneath, sized so that each
 * full row spans the available width. update() stores the editions and collaborators, subscribes
 * to the coordinator's active downloads and rebuilds one inflated item per edition. onMeasure then
 * picks the column and row counts and a size for each cover, and onLayout places each item and
 * requests a cover image where the current one is missing or too narrow. editions, editionViews
 * and coverSizes are matched by index, so an edition, its binding and its size share one position.
 * Taps become emissions on editionTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.displayResolution
import fi.selbenix.maggio.library.ui.displaySize
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Children are positioned only by onLayout, and this view is the click listener for every item,
 * finding the tapped item through its tag.
 */
class LatestEditionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs), View.OnClickListener, EditionTapSource {

    /**
     * Set by onMeasure and read by onLayout; while either is zero, onLayout places nothing.
     */
    private var columnCount: Int = 0
    private var rowCount: Int = 0

    /**
     * One size per edition, in edition order; onLayout and calculateTotalHeight index it with row
     * * columnCount + col.
     */
    private var coverSizes: List<IntSize> = emptyList()

    private var editions: List<Edition> = emptyList()
    /**
     * Parallel to editions: the binding at index i shows editions[i], and its root view's tag
     * holds i.
     */
    private var editionViews: MutableList<MRecyclerGridItemIssueBinding> = mutableListOf()
    private var coverProvider: EditionCoverBitmapProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null

    /**
     * Keyed by edition id so download updates can find their item; if two editions share an id,
     * only the later holder stays reachable.
     */
    private val issueViewHolders = mutableMapOf<UUID, EditionViewHolder>()

    /**
     * No replay is configured, so a tap emitted while nothing collects is dropped.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    /**
     * Compared with Gravity.CENTER_HORIZONTAL and Gravity.START in onLayout; any other value
     * starts rows at x 0 with plain spacing.
     */
    private var gravity = Gravity.CENTER_HORIZONTAL
    private var layoutPriority = LatestEditionsViewLayoutMode.FILL_WIDTH
    private var scope: CoroutineScope? = null
    private var editionsTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title)

    private val inflater = LayoutInflater.from(context)

    /**
     * Screen dimensions taken once at construction; onMeasure passes one of them to the
     * column-count rules, depending on the current orientation.
     */
    private val portraitSize: IntSize
    private val landscapeSize: IntSize

    init {
        val displayResolution = displayResolution(context)
        portraitSize = IntSize(
            displayResolution.portraitScreenWidth,
            displayResolution.portraitScreenHeight
        )
        landscapeSize = IntSize(
            displayResolution.landscapeScreenWidth,
            displayResolution.landscapeScreenHeight
        )
    }

    /**
     * Only titles inflated later by the next update use the new color; invalidate() does not
     * recolor titles that already exist.
     */
    fun setIssuesTitleColor(editionsTitleColor: Int) {
        this.editionsTitleColor = editionsTitleColor
        invalidate()
    }

    /**
     * Both the download subscription and later tap emissions run in the given scope, so they stop
     * when that scope is cancelled.
     */
    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        layoutPriority = layoutMode
        this.scope = scope

        // Each emission is a collection of active downloads; every entry goes to the holder with a
        // matching edition id, and entries for editions not shown are ignored. A new collection
        // starts on each call.
        downloadCoordinator.activeDownloadsFlow.onEach { downloadInformation ->
            downloadInformation.values.forEach {
                issueViewHolders[it.edition.id]?.updateDownloadInformation(it)
            }
        }.launchIn(scope)

        // Holders and children are dropped before createViews so that neither keeps items from the
        // previous list; requestLayout then triggers a fresh measure and layout.
        issueViewHolders.clear()
        removeAllViews()
        createViews()
        requestLayout()
    }

    /**
     * Returns early, leaving editionViews unchanged, when there are no editions or no cover
     * provider. The inflater gets this view only to build layout params, and each item is then
     * added explicitly.
     */
    private fun createViews() {
        if (editions.isEmpty()) {
            return
        }

        val coverProvider = coverProvider ?: return
        val n = editions.size
        editionViews = ArrayList()

        for (i in 0 until n) {
            val issue = editions[i]

            val binding = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)
            val mName = binding.mName
            mName.text = issue.title
            mName.setTextColor(editionsTitleColor)
            binding.mImage.scaleType = ImageView.ScaleType.FIT_CENTER

            editionViews.add(binding)
            addView(binding.root)

            issueViewHolders[issue.id] = EditionViewHolder(binding, coverProvider, mutableEditionTappedFlow)

            // The index lets onClick map the tapped root back to editions[index].
            binding.root.tag = i
            binding.root.isClickable = true
            binding.root.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {
        val index = view.tag as Int
        // A tag past the end of the current list means the tap is ignored.
        if (index >= editions.size) {
            return
        }
        // emit suspends, so it runs in a coroutine; before the first update there is no scope and
        // the tap is dropped.
        scope?.launch {
            mutableEditionTappedFlow.emit(editions[index])
        }
    }

    /**
     * Gives each cover in a row a share of the row width that matches its aspect ratio, so covers
     * in a row end up about the same height. Example: availableWidth 1000, spacing 20, 3 columns
     * gives 960 without spacing and a targetWidth of 320. Covers of 200x300, 300x400 and 200x300
     * then get a common height of 480 and scaled widths of 320, 360 and 320 (rowWidth 1000),
     * giving final sizes of 308x462, 346x462 and 308x462.
     */
    private fun calculateCoverSizes(
        availableWidth: Int, columnCount: Int, rowCount: Int, editions: List<Edition>, context: Context
    ): List<IntSize> {
        if (editions.isEmpty()) {
            return ArrayList()
        }

        val sizes = ArrayList<IntSize>(editions.size)

        val mSpacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        // Spacing falls only between columns, so columnCount - 1 gaps are removed.
        val availableWidthWithoutSpacing = availableWidth - (columnCount - 1) * mSpacing
        val targetWidth = (1f * availableWidthWithoutSpacing / columnCount).toInt()

        // find the tallest image
        var height: Int = 0
        for (edition in editions) {
            height = max(
                height, floor((1f * edition.coverSize.height * targetWidth / edition.coverSize.width)).toInt()
            )
        }

        for (row in 0 until rowCount) {
            // provisional width for height scaling
            var rowWidth = 0
            // number of editions in current row
            var n = 0
            cols@for (col in 0 until columnCount) {
                val i = row * columnCount + col
                if (i >= editions.size) {
                    break@cols
                }

                val edition = editions[i]
                rowWidth += (1f * edition.coverSize.width * height / edition.coverSize.height).toInt()
                n++
            }

            // use empty space in the row to scale larger editions
            val effectiveWidth = availableWidthWithoutSpacing - 1f * (columnCount - n) * targetWidth

            // For a row with n items, the unused (columnCount - n) target widths are left out; one
            // item in 3 columns above gets 960 - 2 * 320 = 320, so it is not stretched across the
            // row.
            cols@for (col in 0 until columnCount) {
                val issueIndex = row * columnCount + col
                if (issueIndex >= editions.size) {
                    break@cols
                }

                val edition = editions[issueIndex]
                val provisionalWidth =
                    (1f * edition.coverSize.width * height / edition.coverSize.height).toInt()
                // Rounding up can make a row's widths add up to slightly more than effectiveWidth:
                // 962 against 960 in the example above.
                val bitmapWidth = ceil(effectiveWidth * (provisionalWidth / rowWidth.toFloat())).toInt()
                val bitmapHeight = ceil(bitmapWidth * edition.coverSize.height / edition.coverSize.width.toFloat()).toInt()

                sizes.add(IntSize(bitmapWidth, bitmapHeight))
            }
        }

        return sizes
    }

    /**
     * Every item gets exactly its coverSizes width, and its height plus a fixed title strip below
     * the cover.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (editionViews.isEmpty()) {
            return
        }
        if (columnCount == 0 || rowCount == 0) {
            return
        }
        var top = 0
        val availableWidth = r - l
        val spacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val verticalSpacing = 2 * spacing
        // height reserved under each cover for its title
        val dimensHeight = (23 * context.resources.displayMetrics.density).toInt()

        for (row in 0 until rowCount) {
            // This is the number of items from this row onward; after the min with columnCount,
            // only the last row can have fewer items than columns.
            val itemCount = editionViews.size - row * columnCount
            val rowItemCount = min(itemCount, columnCount)

            val left: Int
            val horizontalSpacing: Int
            if (gravity == Gravity.CENTER_HORIZONTAL && rowItemCount < columnCount) {
                // center rows containing fewer items than available columns
                // this code tries to use at least the horizontal spacing for distributing items
                // centered in the row
                var width = 0
                for (col in row * columnCount until row * columnCount + rowItemCount) {
                    width += coverSizes[col].width
                }

                // space still left after the covers of this row and the spacing between them
                val slack = availableWidth - (width + (rowItemCount - 1) * spacing)

                // Example: availableWidth 1000, spacing 20, two covers 308 wide in a 3-column
                // grid: slack = 1000 - (616 + 20) = 364, horizontalSpacing = min(308, 121.33) =
                // 121, left = (364 - 121) / 2 = 121, so the covers start at x 121 and 550. A
                // single cover gets no gap, and left = slack / 2 centers it.
                horizontalSpacing = if (rowItemCount > 1) {
                    min(width.toFloat() / rowItemCount, slack.toFloat() / (rowItemCount + 1)).toInt()
                } else {
                    0
                }

                // rest of the space is horizontal margin
                left = (slack - horizontalSpacing) / 2
            } else {
                /* Only Gravity#START gets a leading margin. */
                left = if (gravity == Gravity.START) spacing else 0
                horizontalSpacing = spacing
            }

            var x = left
            val y = top
            cols@ for (col in 0 until columnCount) {
                val i = row * columnCount + col
                if (i >= editionViews.size) {
                    break@cols
                }

                val size = coverSizes[i]
                val binding = editionViews[i]

                val mImage = binding.mImage
                val layoutParams = mImage.layoutParams
                layoutParams.width = size.width
                layoutParams.height = size.height
                mImage.layoutParams = layoutParams

                binding.mName.setWidth(size.width)

                // calculateTotalHeight reserves the same 23 dp title strip per row, so the two
                // values must stay equal.
                binding.root.measure(size.width, size.height + dimensHeight)
                binding.root.layout(x, y, x + size.width, y + size.height + dimensHeight)

                x += size.width + horizontalSpacing

                val issue = editions[i]
                // Loading starts from layout, so a later layout requests the cover again while its
                // bitmap is narrower than the slot.
                if (!coverIsLoaded(mImage, size.width)) {
                    coverProvider?.let {
                        configureCoverWithoutResizing(issue, binding, it)
                    }
                }
            }

            // Row height comes from the row's first cover only, which relies on
            // calculateCoverSizes giving covers in a row near-equal heights.
            top += coverSizes[row * columnCount].height + dimensHeight + verticalSpacing
        }
    }

    /**
     * A missing drawable, or a bitmap drawable that is narrower than the slot or has no bitmap,
     * counts as not loaded. Any other kind of drawable counts as loaded.
     */
    @Suppress("DEPRECATION")
    private fun coverIsLoaded(view: ImageView, coverWidth: Int): Boolean {
        return when (val drawable = view.drawable) {
            null -> false
            is BitmapDrawable -> (drawable.bitmap?.width ?: 0) >= coverWidth
            else -> true
        }
    }

    /**
     * The measured width is always the parent's width; an empty list measures to zero height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(parentWidth, 0)
            return
        }

        // When the height is constrained, every edition goes in a single row and the parent's size
        // is taken as is. Cover sizes are computed from the parent's width on this path only when
        // no unspecified pass has computed them.
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            columnCount = editions.size
            rowCount = 1
            if (coverSizes.size != editions.size) {
                coverSizes = calculateCoverSizes(parentWidth, columnCount, rowCount, editions, context)
            }

            setMeasuredDimension(parentWidth, parentHeight)
            return
        }

        // Width comes from the display size minus the activity margin on both sides, not from the
        // measure spec.
        val displaySize = displaySize(context)
        val margin = context.resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt()
        val landscapeAvailableWidth = max(displaySize.width, displaySize.height) - 2 * margin
        val portraitAvailableWidth = min(displaySize.width, displaySize.height) - 2 * margin
        val portraitOrientation = displaySize.width < displaySize.height
        val availableWidth = if (portraitOrientation) portraitAvailableWidth else landscapeAvailableWidth
        // The width is converted to dp for the column thresholds; for example, 1080 px at density
        // 2.625 becomes 411 dp.
        val effectiveCanvasWidthForColumnCalculation =
            (availableWidth / context.resources.displayMetrics.density).toInt()
        val screenSize = if (portraitOrientation) portraitSize else landscapeSize
        columnCount = calculateNumColumnsForEffectiveWidth(effectiveCanvasWidthForColumnCalculation, layoutPriority, screenSize)
        // Example: 7 editions in 3 columns give 3 rows, and the last row holds one item.
        rowCount = ceil(1f * editions.size / columnCount).toInt()
        coverSizes = calculateCoverSizes(availableWidth, columnCount, rowCount, editions, context)
        val dimenHeight = calculateTotalHeight(rowCount, columnCount, coverSizes, context)

        setMeasuredDimension(parentWidth, dimenHeight)
    }

    /**
     * Adds each row's first cover height plus the title strip, then the gaps between rows; this
     * matches onLayout, where the gap after the last row places nothing.
     */
    private fun calculateTotalHeight(
        rowCount: Int, columnCount: Int, covers: List<IntSize>, context: Context
    ): Int {
        val mSpacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val dimenHeight = (23 * context.resources.displayMetrics.density).toInt()

        val verticalSpacing = 2 * mSpacing

        var currentCoverHeight = 0
        for (row in 0 until rowCount) {
            currentCoverHeight += covers[row * columnCount].height + dimenHeight
        }

        return currentCoverHeight + (rowCount - 1) * verticalSpacing
    }

    /**
     * Thresholds are in dp: 411 dp gives 2 columns, 600 dp gives 3.
     */
    private fun calculateNumColumnsForFillWidthMode(availableWidth: Int): Int = when {
        availableWidth < 450 -> 2
        availableWidth < 800 -> 3
        availableWidth < 1100 -> 4
        else -> 5
    }

    /**
     * Same bands as the fill-width rule but with more columns per band, so covers and rows come
     * out smaller; 411 dp gives 3.
     */
    private fun calculateNumColumnsForReducedHeightMode(
        availableWidth: Int
    ): Int = when {
        availableWidth < 450 -> 3
        availableWidth < 800 -> 5
        availableWidth < 1100 -> 6
        else -> 7
    }

    /**
     * Uses the fill-width rule when there is no screen size, below 450 dp, or for a landscape
     * screen size; a portrait screen of 450 dp or wider gets 2 columns.
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(
        availableWidth: Int, screenSize: IntSize?
    ): Int = when {
        screenSize == null -> calculateNumColumnsForFillWidthMode(availableWidth)
        availableWidth < 450 -> calculateNumColumnsForFillWidthMode(availableWidth)
        screenSize.width > screenSize.height -> calculateNumColumnsForFillWidthMode(availableWidth)
        else -> 2
    }

    /**
     * Uses the same fallbacks, but to the reduced-height rule. A portrait screen more than 1.4
     * times taller than wide gets 3 columns; for example, 1080x2340 has a ratio of about 2.17. A
     * squarer portrait screen gets 5.
     */
    private fun calculateNumColumnsForLessReducedHeightMode(
        availableWidth: Int, screenSize: IntSize?
    ): Int = when {
        screenSize == null -> calculateNumColumnsForReducedHeightMode(availableWidth)
        availableWidth < 450 -> calculateNumColumnsForReducedHeightMode(availableWidth)
        screenSize.width > screenSize.height -> calculateNumColumnsForReducedHeightMode(availableWidth)
        screenSize.height.toFloat() / screenSize.width > 1.4f -> 3
        else -> 5
    }

    /**
     * displaySize is portraitSize or landscapeSize from onMeasure, and only the two screen-aware
     * modes read it.
     */
    private fun calculateNumColumnsForEffectiveWidth(
        availableWidth: Int,
        mode: LatestEditionsViewLayoutMode,
        displaySize: IntSize?
    ): Int = when (mode) {
        LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> calculateNumColumnsForReducedHeightMode(availableWidth)
        LatestEditionsViewLayoutMode.FILL_WIDTH -> calculateNumColumnsForFillWidthMode(availableWidth)
        LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> {
            calculateNumColumnsForFillWidthModeExtraHeight(availableWidth, displaySize)
        }
        LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> {
            calculateNumColumnsForLessReducedHeightMode(availableWidth, displaySize)
        }
    }
}
