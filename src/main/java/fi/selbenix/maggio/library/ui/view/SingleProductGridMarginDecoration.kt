/*
 * Gives every cell of a RecyclerView the same inset on all four sides.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * The margin around an issue grid: half the horizontal activity margin on each side of every
 * cell, so neighbouring cells and the grid's edges get the same spacing.
 */
class SingleProductGridMarginDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * The margin is split between the two cells on either side of a gap: a 16 px margin gives 8 px
     * per side, so 16 px between neighbours. Integer division rounds an odd margin down, so 15 px
     * gives 7 px per side.
     */
    private val halfMargin = context.resources.getDimensionPixelSize(R.dimen.m_activity_horizontal_margin) / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(halfMargin, halfMargin, halfMargin, halfMargin)
    }
}
