/*
 * Feeds a list of CatalogEntry items into a RecyclerView with up to three row kinds. An optional
 * prebuilt latest-issue container fills position 0, regular cells are inflated from
 * m_recycler_grid_item_issue, and a footer row appears last when footerView is set.
 * getItemViewType picks the kind from the position, onCreateViewHolder builds the matching holder,
 * and onBindViewHolder loads a scaled cover through the ImageLoading helpers and wires the click
 * callback. setIssues replaces the whole list and triggers a full rebind.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer

class IssuesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Plain holder used only for the footer row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private companion object {
        private const val ITEM_TYPE_LATEST_ISSUE = 0
        private const val ITEM_TYPE_ISSUE = 1
        private const val ITEM_TYPE_FOOTER = 2
    }
    private val inflater: LayoutInflater
    private var issues: List<CatalogEntry>? = null

    /**
     * When non-null, position 0 shows this container instead of an inflated cell, and it is bound
     * to the entry at index 0.
     */
    private val latestIssueViewContainer: LatestIssueViewContainer?
    private var footerView: View? = null
    private val onClickListener: (View, CatalogEntry) -> Unit
    private val context: Context
    private val hideInfoArea: Boolean

    constructor(context: Context, latestIssueViewContainer: LatestIssueViewContainer?, onClickListener: (View, CatalogEntry) -> Unit) : this(context, latestIssueViewContainer, false, onClickListener)

    constructor(context: Context, latestIssueViewContainer: LatestIssueViewContainer?, hideInfoArea: Boolean, onClickListener: (View, CatalogEntry) -> Unit) {
        this.context = context
        this.latestIssueViewContainer = latestIssueViewContainer
        this.hideInfoArea = hideInfoArea
        this.inflater = LayoutInflater.from(context)
        this.onClickListener = onClickListener

    }

    fun isLatestIssueView(position: Int) =
        this.latestIssueViewContainer != null && position == 0

    private fun isFooterViewEnabled() = this.footerView != null

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        this.notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = when {
        // The footer test comes first because, with an empty list and a footer, position 0 is also
        // the last position and must be the footer, not the latest issue.
        this.isFooterViewEnabled() && position == this.itemCount - 1 -> ITEM_TYPE_FOOTER
        this.isLatestIssueView(position) -> ITEM_TYPE_LATEST_ISSUE
        else -> ITEM_TYPE_ISSUE
    }

    override fun getItemCount(): Int {
        val footerCount = if (this.isFooterViewEnabled()) 1 else 0
        // The latest-issue row is the first entry of issues and is not counted extra; for example,
        // 5 issues plus a footer give 6 rows.
        return footerCount + (this.issues?.size ?: 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TYPE_FOOTER) {
            return ViewHolder(footerView ?: throw IllegalStateException("footer view is null"))
        }
        val itemView = when (viewType) {
            ITEM_TYPE_LATEST_ISSUE -> {
                val latestIssueView = latestIssueViewContainer as View
                (latestIssueView.parent as ViewGroup?)?.removeView(latestIssueView)
                latestIssueView
            }
            else -> inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
        }
        // Both kinds get an IssueViewHolder, so the container must hold every id that the holder
        // assigns to a non-null property.
        return IssueViewHolder(itemView, this.hideInfoArea)
    }

    @SuppressWarnings("MagicNumber")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // Don't handle footer view
        if (getItemViewType(position) == ITEM_TYPE_FOOTER) {
            return
        }

        if (viewHolder !is IssueViewHolder) {
            return
        }

        // Positions map directly to indices in issues; a null list skips binding.
        val issue = this.issues?.get(position) ?: return
        if (this.isLatestIssueView(position)) {
            val containerView = viewHolder.itemView as LatestIssueViewContainer
            // The container's own view draws the latest issue; only issueId is set on the holder,
            // which still resets its progress views, and no click listener is attached here.
            containerView.latestIssueView.setIssue(issue)
            viewHolder.issueId = issue.uuid
        } else {
            val imageView = viewHolder.imageView
            // An entry without a cover size falls back to 0x0, which maximumSizeForCoverThumbnail
            // returns unchanged as 0x0.
            val size = maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0))

            val imageUrl = issue.coverImageUrl
            if (imageUrl != null) {
                // The same size drives both the scaled URL and the centring of the loading
                // indicator, so the placeholder fits the requested image.
                val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(imageUrl, size, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                loadImageWithPlaceholders(imageView.resources, scaledImageUrl, size, imageView)
            }

            viewHolder.setTitle(issue.name)
            viewHolder.issueId = issue.uuid
            // The listener captures this entry and is replaced on every bind, so a recycled view
            // reports the issue it currently shows.
            viewHolder.itemView.setOnClickListener { onClickListener.invoke(viewHolder.itemView, issue) }
        }
    }
}
