/*
 * Keeps one row of news items inside a horizontally scrolling container and draws their item views
 * from a weakly held delegate. setRowData stores the row's frames and sizes the scrollable content
 * to fit them, and reloadItems then clears the old views and asks the delegate for a view at each
 * index. Item views are kept in a map keyed by their index, so an index is never added twice.
 * Every view taken off the row is reset and handed back to the delegate through releaseView, so
 * the delegate can reuse it. Call setRowData before reloadItems, because displayItem reads the
 * item frame from the stored row.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.annotation.ColorInt
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.n3k.setFrame
import java.lang.ref.WeakReference

/**
 * Helper class to reuse the views in a row and maintain and scroll them in a [HorizontalScrollView].
 */
class News3000RowScrollViewController(context: Context) {

    /**
     * Held weakly, so when the delegate is gone, views are no longer requested or released and the
     * background falls back to 0.
     */
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate>? = null

    /**
     * Compared in setRowData to decide whether the scroll position must go back to the start.
     */
    var rowIndex = 0
        private set
    private var row = emptyList<LayoutRect>()
    /**
     * Item views now shown in contentView, keyed by their index in the row.
     */
    private var views = mutableMapOf<Int, NewsItemView>()

    val scrollView: HorizontalScrollView = HorizontalScrollView(context)

    private val contentView = FrameLayout(context).apply {
        isScrollContainer = true

        clipChildren = false
        clipToPadding = false
    }

    init {
        scrollView.addView(contentView)
        scrollView.isHorizontalScrollBarEnabled = false

        // The params here come from the addView call above, and the width stays 0 until setRowData
        // sets it from the frames.
        contentView.layoutParams = contentView.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            width = 0
        }
    }

    /**
     * Gets the list of item indexes to display; currently every item of the row.
     */
    val visibleIndexes: List<Int>
        get() {
            val scrollBounds = Rect()
            scrollView.getHitRect(scrollBounds)
            return row.mapIndexed { index, _ -> index }
        }

    private fun displayItem(itemIndex: Int) {
        // An index that already has a view is skipped, so repeated calls never stack duplicate
        // views.
        views[itemIndex]?.run { return }
        delegate?.get()?.let { delegate ->
            delegate.viewAt(itemIndex, this)?.let { view ->
                view.setFrame(row[itemIndex])
                views[itemIndex] = view
                contentView.addView(view)
            }
        }
    }

    private fun removeAllViews() {
        // A snapshot is taken before clearing, so removeViews works on a list that the clear does
        // not change.
        val values = views.values.toList()
        views.clear()
        removeViews(values)
    }

    private fun removeViews(views: Collection<NewsItemView>) {
        views.forEach { view ->
            view.prepareForReuse()
            view.removeFromParent()
            // The view has already been reset and detached, so the delegate gets it back ready to
            // reuse.
            delegate?.get()?.releaseView(view, this)
        }
    }

    private fun setContentSize(size: LayoutSize) {
        val params = contentView.layoutParams as FrameLayout.LayoutParams
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Frame widths are in dp and are converted to pixels here for the layout params.
        params.width = size.width.dpToPixels().toInt()
        contentView.layoutParams = params
    }

    fun prepareForReuse() {
        removeAllViews()
    }

    fun reloadItems() {
        removeAllViews()
        // 0 is used as the color when there is no delegate or it returns null.
        contentView.setBackgroundColor(delegate?.get()?.scrollableBackground(this) ?: 0)
        visibleIndexes.forEach { index ->
            displayItem(index)
        }
    }

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }

    /**
     * Sets the frames of the items in the row and the index of the row; the scroll position is reset when the row changes.
     */
    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        // The frames pass through normalizeYOrigin before they are stored and measured.
        val useFrames = rects.normalizeYOrigin()
        this.row = useFrames
        // This must be read before the assignment below, or it would always be false.
        val rowChanged = rowIndex != this.rowIndex
        this.rowIndex = rowIndex
        val size = useFrames.fold(LayoutRect.zero) { partialRect, rect ->
            partialRect.union(rect)
        }.size
        // The first frame's x is added as a leading inset, so a union width of 300 with a first x
        // of 16 gives a width of 316.
        size.width = size.width + (useFrames.firstOrNull()?.x ?: 0.0)
        setContentSize(size)

        if (rowChanged) {
            // The scroll position resets only when a different row is assigned, so refreshing the
            // same row keeps its scroll offset.
            scrollView.scrollTo(0, 0)
        }
    }

    /**
     * Interface for the delegates of News3000RowScrollViewController.
     */
    interface News3000RowScrollViewControllerDelegate {

        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>
        fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView?
        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)
        @ColorInt
        fun scrollableBackground(controller: News3000RowScrollViewController): Int?
    }

}
