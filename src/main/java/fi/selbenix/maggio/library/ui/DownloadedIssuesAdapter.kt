/*
 * Feeds a RecyclerView with a header row followed by one row per catalog entry. setIssues replaces
 * the whole list and triggers a full rebind. getItemCount and getItemViewType reserve position 0
 * for the supplied header view, and onBindViewHolder shifts every other position down by one to
 * index the issues. Each issue row loads a scaled cover image, shows the name, stores the uuid,
 * asks the optional SelectionDelegate for its selected state and forwards clicks with the issue
 * index.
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

class DownloadedIssuesAdapter @JvmOverloads constructor(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (View, CatalogEntry, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Null until setIssues is called; a null or empty list hides the header too.
     */
    private var issues: List<CatalogEntry>? = null

    /**
     * The positions it receives are issue indexes, not adapter positions.
     */
    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    override fun getItemCount(): Int {
        val issues = this.issues

        return if (issues == null || issues.isEmpty()) {
            0
        } else {
            // One extra row for the header, e.g. 3 issues give 4 rows.
            issues.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 is the header view
        if (position > 0) {
            val itemViewHolder = viewHolder as IssueViewHolder
            // Adapter position 1 maps to issue 0, and position 3 maps to issue 2.
            val issuePosition = position - 1
            val issue = issues?.get(issuePosition) ?: return

            itemViewHolder.imageView.let {
                val imageSize = issue.coverImageSize ?: IntSize(0, 0)

                val fetchSize = maximumSizeForCoverThumbnail(it.context, imageSize)

                // Without a cover URL the image loading is skipped, but the title, id, selection
                // and click listener are still bound.
                val url = ScaledImageUrlProvider.scaledImageUrl(
                    issue.coverImageUrl ?: return@let,
                    fetchSize,
                    SCALING_FACTOR,
                    ScaledImageUrlProvider.ScaledImageMode.STRETCH
                )

                loadImageWithPlaceholders(
                    it.resources,
                    url,
                    fetchSize,
                    it
                )
            }

            itemViewHolder.setTitle(issue.name)
            itemViewHolder.issueId = issue.uuid
            val viewIsSelected = selectionDelegate?.isSelected(issuePosition) ?: false
            itemViewHolder.setSelected(viewIsSelected)
            itemViewHolder.itemView.setOnClickListener {
                // The click passes the issue index, the same index SelectionDelegate receives.
                onClickListener(itemViewHolder.itemView, issue, issuePosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            // The same headerView instance backs the header holder, which only ever sits at
            // position 0.
            ViewHolder(headerView)
        } else {
            val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
            IssueViewHolder(view, hideInfoArea = false)
        }
    }

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val VIEW_TYPE_NORMAL = 1
        private const val VIEW_TYPE_HEADER = 0

        private const val SCALING_FACTOR = 1
    }
}
