/*
 * Builds one inflated cover item per issue whenever the issues are set, then lays them out in a
 * grid it computes itself. onMeasure picks the column count from the width in dp and the layout
 * priority, sizes every cover and sums the row heights. onLayout places each row, centred or
 * left-aligned, and starts the cover loads. Measure must come before layout, since onLayout reads
 * columnCount and coverSizes from it. Holders are kept by issue UUID so download progress can
 * reach a cover.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.IssueViewHolder
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The covers of the latest issues in rows (the catalog-entry counterpart of LatestEditionsView):
 * each cover is an m_recycler_grid_item_issue with its title and download progress, and a tap on
 * one tells the listener.
 */
class LatestIssuesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs), View.OnClickListener {

    interface Listener {
        fun onIssueClicked(issue: CatalogEntry, coverView: View)
    }

    private val inflater = LayoutInflater.from(context)
    private var issues: List<CatalogEntry> = emptyList()
    private val issueViews = mutableListOf<MRecyclerGridItemIssueBinding>()
    /**
     * Keyed by UUID; when two issues share a UUID, only the later holder is kept.
     */
    private val issueViewHolders = mutableMapOf<java.util.UUID, IssueViewHolder>()
    /**
     * Maps a cover's index to the width it was last requested at, so repeated layout passes don't
     * reload a cover whose width is unchanged.
     */
    private val loadedCoverWidths = mutableMapOf<Int, Int>()
    private var listener: Listener? = null
    private var titleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title)
    private var gravity = Gravity.CENTER_HORIZONTAL
    private var layoutPriority = 0
    /**
     * Written by onMeasure and read by onLayout and the row loops.
     */
    private var columnCount = 1
    /**
     * One size per issue, from the last measure.
     */
    private var coverSizes: List<IntSize> = emptyList()

    fun setIssues(issues: List<CatalogEntry>?) {
        // Null is treated as empty, which removes every cover view.
        this.issues = issues ?: emptyList()
        createViews()
        requestLayout()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * The colour is applied to the titles now shown and to those of later issues.
     */
    fun setIssuesTitleColor(color: Int) {
        titleColor = color
        issueViews.forEach { it.mName.setTextColor(color) }
    }

    /**
     * CENTER_HORIZONTAL centres a row that has fewer covers than columns; START aligns it left.
     */
    fun setGravity(gravity: Int) {
        this.gravity = gravity
        requestLayout()
    }

    /**
     * Up to 2 the covers fill the width in few columns; above 2 they take more, smaller columns.
     */
    fun setLayoutPriority(priority: Int) {
        layoutPriority = priority
        requestLayout()
    }

    fun getIssueViewHolder(issueId: java.util.UUID): IssueViewHolder? = issueViewHolders[issueId]

    private fun createViews() {
        // Everything is rebuilt, including the loaded widths, so covers of the new list always
        // load.
        removeAllViews()
        issueViews.clear()
        issueViewHolders.clear()
        loadedCoverWidths.clear()
        issues.forEachIndexed { index, issue ->
            val binding = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)
            binding.mName.setTextColor(titleColor)
            binding.mImage.scaleType = ImageView.ScaleType.FIT_CENTER
            val holder = IssueViewHolder(binding.root)
            holder.setTitle(issue.name)
            holder.issueId = issue.uuid
            issueViewHolders[issue.uuid] = holder
            // The tag is the index into both issues and issueViews, which onClick uses to find the
            // issue.
            binding.root.tag = index
            binding.root.setOnClickListener(this)
            issueViews.add(binding)
            addView(binding.root)
        }
    }

    override fun onClick(view: View) {
        val index = view.tag as Int
        // getOrNull guards against an index that no longer fits the issue list.
        val issue = issues.getOrNull(index) ?: return
        listener?.onIssueClicked(issue, issueViews[index].mImage)
    }

    /**
     * For example, 600dp gives 3 columns at priority 2 or less and 5 columns at priority 3.
     */
    private fun columnsFor(widthDp: Int): Int = if (layoutPriority <= 2) {
        when {
            widthDp < 450 -> 2
            widthDp < 800 -> 3
            widthDp < 1100 -> 4
            else -> 5
        }
    } else {
        when {
            widthDp < 450 -> 3
            widthDp < 800 -> 5
            widthDp < 1100 -> 6
            else -> 7
        }
    }

    private fun spacing() = resources.getDimensionPixelSize(R.dimen.m_latest_issues_views_spacing)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no covers or no width, the view takes no height.
        if (issueViews.isEmpty() || width == 0) {
            setMeasuredDimension(width, 0)
            return
        }
        val spacing = spacing()
        // For example, 1080px at density 2.625 is 411dp, which gives 2 columns; a single issue
        // cuts that to 1 column, so the cover fills the width.
        columnCount = min(columnsFor((width / resources.displayMetrics.density).toInt()), max(issues.size, 1))
        // With a width of 1080, a spacing of 16 and 2 columns, each cover is (1080 - 16) / 2 =
        // 532px wide.
        val coverWidth = (width - (columnCount - 1) * spacing) / columnCount
        coverSizes = issues.map { issue ->
            val size = issue.coverImageSize
            // Without a known cover size the cover gets the portrait shape of a magazine page.
            val height = if (size != null && size.width > 0) {
                // For example, a 600x800 cover at 532 wide gets a height of 532 * 800 / 600 = 709.
                coverWidth * size.height / size.width
            } else {
                coverWidth * 4 / 3
            }
            IntSize(coverWidth, height)
        }
        var totalHeight = 0
        // Rounded up, so 5 issues in 2 columns make 3 rows.
        val rows = ceil(issues.size / columnCount.toFloat()).toInt()
        for (row in 0 until rows) {
            var rowHeight = 0
            for (i in row * columnCount until min((row + 1) * columnCount, issues.size)) {
                val binding = issueViews[i]
                // The image is fixed to the cover size before measuring, so the item's height
                // includes the cover and the title under it.
                val params = binding.mImage.layoutParams
                params.width = coverSizes[i].width
                params.height = coverSizes[i].height
                binding.mImage.layoutParams = params
                binding.root.measure(
                    MeasureSpec.makeMeasureSpec(coverSizes[i].width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                rowHeight = max(rowHeight, binding.root.measuredHeight)
            }
            totalHeight += rowHeight
        }
        // Rows are separated by twice the spacing, with no gap after the last one. For example, 3
        // rows with a spacing of 16 add 64px.
        totalHeight += (rows - 1) * 2 * spacing
        setMeasuredDimension(width, totalHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Layout waits until a measure has sized exactly the current views.
        if (issueViews.isEmpty() || coverSizes.size != issueViews.size) {
            return
        }
        val spacing = spacing()
        val width = r - l
        var top = 0
        val rows = ceil(issues.size / columnCount.toFloat()).toInt()
        for (row in 0 until rows) {
            val first = row * columnCount
            val last = min(first + columnCount, issues.size)
            val rowWidth = (first until last).sumOf { coverSizes[it].width } + (last - first - 1) * spacing
            // For example, a last row of one 532px cover in a 1080 width starts at (1080 - 532) /
            // 2 = 274 when centred.
            var x = if (gravity == Gravity.CENTER_HORIZONTAL) (width - rowWidth) / 2 else 0
            var rowHeight = 0
            for (i in first until last) {
                val root = issueViews[i].root
                root.layout(x, top, x + root.measuredWidth, top + root.measuredHeight)
                x += root.measuredWidth + spacing
                rowHeight = max(rowHeight, root.measuredHeight)
                // Covers load as they are laid out, at the width just measured.
                loadCoverIfNeeded(i)
            }
            top += rowHeight + 2 * spacing
        }
    }

    private fun loadCoverIfNeeded(index: Int) {
        val size = coverSizes[index]
        // The same width skips the load and a new width loads again. An issue without a URL is
        // never recorded, so it is checked on every layout.
        if (loadedCoverWidths[index] == size.width) {
            return
        }
        val imageUrl = issues[index].coverImageUrl ?: return
        loadedCoverWidths[index] = size.width
        val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(imageUrl, size, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
        loadImageWithPlaceholders(resources, scaledImageUrl, size, issueViews[index].mImage)
    }
}
