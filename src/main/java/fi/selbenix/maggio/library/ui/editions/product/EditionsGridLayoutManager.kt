/*
 * A grid layout manager that recomputes its column count from the usable width on every layout
 * pass, plus a family of item decorations that space cells by their span index. The decoration
 * reads the manager's current spanCount and spanSizeLookup, so it must be given the same manager
 * that the recycler uses. The three decoration subclasses add nothing.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers
import kotlin.math.max

/**
 * A grid of edition covers with as many columns of at least 150 dp as the width holds, and two at
 * the least.
 */
class EditionsGridLayoutManager(context: Context) : GridLayoutManager(context, MIN_COLUMNS) {
    /**
     * Converted to pixels once, with the context's density.
     */
    private val minColumnWidth = Helpers.convertDpToPixels(context, MIN_COLUMN_WIDTH_DP).toInt()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val availableWidth = width - paddingLeft - paddingRight
        // The width is 0 before the first measure, and the current column count is kept then.
        if (availableWidth > 0) {
            // Example at density 2: the minimum is 300 px, so 1000 px usable gives 3 columns, and
            // 500 px gives 1, which is raised to 2.
            val columns = max(MIN_COLUMNS, availableWidth / minColumnWidth)
            if (columns != spanCount) {
                spanCount = columns
            }
        }
        super.onLayoutChildren(recycler, state)
    }

    private companion object {
        const val MIN_COLUMNS = 2
        const val MIN_COLUMN_WIDTH_DP = 150f
    }
}

/**
 * Even spacing around the cells of an editions grid; rows that span the whole width (the latest
 * edition, section headers) get spacing only above and below.
 */
open class EditionsGridMarginDecoration(private val layoutManager: GridLayoutManager) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val spacing = Helpers.convertDpToPixels(parent.context, SPACING_DP).toInt()
        val spanCount = layoutManager.spanCount
        val lookup = layoutManager.spanSizeLookup
        val spanSize = lookup.getSpanSize(position)
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2
        if (spanSize >= spanCount) {
            return
        }
        val column = lookup.getSpanIndex(position, spanCount)
        // Splits the spacing so that every column gets the same total side offset and the outer
        // edges get a full gap. With 8 px and 2 columns, column 0 gets 8 left and 4 right, and
        // column 1 gets 4 left and 8 right.
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
    }

    private companion object {
        const val SPACING_DP = 8f
    }
}

class EditionsProductFragmentMarginDecoration(layoutManager: GridLayoutManager) : EditionsGridMarginDecoration(layoutManager)

class DownloadedEditionsFragmentMarginDecoration(layoutManager: GridLayoutManager) : EditionsGridMarginDecoration(layoutManager)

class EditionBookmarksFragmentMarginDecoration(layoutManager: GridLayoutManager) : EditionsGridMarginDecoration(layoutManager)
