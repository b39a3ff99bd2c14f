/*
 * Feeds a RecyclerView grid of issue covers, using view type 0 for section headers, 1 for issues
 * and 2 for a footer. setIssuesSections and setFooter store the data and refresh the whole list.
 * getItemCount, getItemViewType and issueAt must agree on one layout: when both sections are set
 * it is header, issues with access, header, issues without access, then the optional footer. With
 * one section there are no headers.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.R

/**
 * Springboard issue grid adapter, with optional section headers for issues with and without access
 * and an optional footer.
 */
class SpringboardAdapter(
    context: Context,
    private val issueTitle: `SpringboardConfig`.`IssueTitle`,
    private val columnCount: Int?,
    private val onClickListener: (CatalogEntry) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val inflater = LayoutInflater.from(context)
    /**
     * Cover width cap for a fixed column count, the displaySize width split evenly, e.g. 1080 over
     * 3 columns gives 360; null selects the two-argument maximumSizeForCoverThumbnail.
     */
    private val fixedColumnCountMaxCoverWidth = columnCount?.let { displaySize(context).width / it}

    /** Splits the issues in this adapter into issues with and without access */
    private var issuesWithAccess: CatalogEntryGroup? = null
    private var issuesWithNoAccess: CatalogEntryGroup? = null
    /**
     * When set, takes the last position and is handed to RecyclerView as is, not inflated.
     */
    private var footerView: View? = null

    override fun getItemCount(): Int {
        val footerCount: Int = if (footerView != null) 1 else 0

        val issuesWithAccess = issuesWithAccess
        val issuesWithNoAccess = issuesWithNoAccess
        // E.g. 3 issues with access, 2 without and a footer give 3 + 2 + 2 headers + 1 = 8 rows; a
        // null issues list counts as empty.
        return if (issuesWithAccess != null && issuesWithNoAccess != null) {
            issuesWithAccess.issues.orEmpty().size + footerCount + issuesWithNoAccess.issues.orEmpty().size + /* 2 headers */ 2
        } else when {
            issuesWithAccess != null -> issuesWithAccess.issues.orEmpty().size + footerCount
            issuesWithNoAccess != null -> issuesWithNoAccess.issues.orEmpty().size + footerCount
            else -> footerCount }
    }

    override fun getItemViewType(position: Int) = when {
        // The footer check runs first, so the last row is always the footer. With both sections,
        // headers sit at 0 and just after the first section, e.g. at 4 when 3 issues have access.
        footerView != null && position == itemCount -1 -> 2
        issuesWithAccess != null && issuesWithNoAccess != null -> when { position == 0 || position == issuesWithAccess!!.issues.orEmpty().size + 1 -> 0 else -> 1 }
        else -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when {
        // Wraps the single footer View; checkNotNull throws IllegalStateException if it has been
        // cleared.
        viewType == 2 -> ViewHolder(checkNotNull(footerView) { "footer view is null" })
        viewType == 0 -> ViewHolder(inflater.inflate(R.layout.m_springboard_group_separator, parent, false))
        else -> {
            IssueViewHolder(
                inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false),
                @Suppress("SimplifyBooleanWithConstants") (issueTitle == `SpringboardConfig`.`IssueTitle`.NONE)
            )
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            2 -> { /* footer view, not bound */ }
            0 -> (viewHolder.itemView.findViewById<View>(R.id.m_group_separator_text) as TextView).text = textForHeaderAt(position)
            else -> {
                // A holder of another type, or a position with no entry, leaves the row unbound.
                if (viewHolder !is IssueViewHolder) return
                val entry = issueAt(position) ?: return
                viewHolder.run {
                    val maximumIssueCoverSize = fixedColumnCountMaxCoverWidth?.let {
                        // A missing cover size is passed as 0 x 0.
                        maximumSizeForCoverThumbnail(imageView.context, entry.coverImageSize ?: IntSize(0, 0), it)
                    } ?: maximumSizeForCoverThumbnail(imageView.context, entry.coverImageSize ?: IntSize(0, 0))

                    val imageUrl = entry.coverImageUrl?.let {
                        ScaledImageUrlProvider.scaledImageUrl(
                            it,
                            maximumIssueCoverSize,
                            1,
                            ScaledImageUrlProvider.ScaledImageMode.STRETCH
                        )
                    }

                    imageUrl?.let {
                        loadImageWithPlaceholders(
                            imageView.resources,
                            it,
                            maximumIssueCoverSize,
                            imageView
                        )
                    }

                    val title = when (issueTitle) {
                        `SpringboardConfig`.`IssueTitle`.PRODUCT -> entry.productName
                        `SpringboardConfig`.`IssueTitle`.TITLE -> entry.name
                        `SpringboardConfig`.`IssueTitle`.NONE -> ""
                    }

                    setTitle(title)
                    issueId = entry.uuid
                }
                // Set on each bind so a recycled row reports the entry it now shows.
                viewHolder.itemView.setOnClickListener { onClickListener(entry) }
            }
        }
    }

    fun setFooter(footerView: View?) {
        this.footerView = footerView
        notifyDataSetChanged()
    }

    fun setIssuesSections(issuesWithAccess: CatalogEntryGroup?, issuesWithNoAccess: CatalogEntryGroup?) {
        this.issuesWithAccess = issuesWithAccess
        this.issuesWithNoAccess = issuesWithNoAccess

        notifyDataSetChanged()
    }

    /**
     * Used only for issue rows. With one section, positions are indices. With both, e.g. 3 with
     * access: positions 1-3 give indices 0-2, positions 5 and 6 give indices 0 and 1 of the second
     * group (position - 4 - 1).
     */
    private fun issueAt(position: Int): CatalogEntry? = when {
        issuesWithAccess == null -> issuesWithNoAccess?.issues?.get(position)
        issuesWithNoAccess == null -> issuesWithAccess?.issues?.get(position)
        else -> {
            val firstSectionCount: Int = (issuesWithAccess?.issues?.size ?: 0) + /* header */ 1
            when {
                position <= firstSectionCount -> issuesWithAccess?.issues?.get(position - 1)
                else -> issuesWithNoAccess?.issues?.get(position - firstSectionCount - /* header */ 1)
            }
        }
    }

    /**
     * Position 0 is the access header and any other header is the no-access one; a null title
     * becomes "".
     */
    private fun textForHeaderAt(position: Int): String {
        if(issuesWithAccess == null || issuesWithNoAccess == null) {
            Log.error("Headers are only display when there are issues with and without access")
            return ""
        }

        return when(position) {
            0 -> issuesWithAccess?.title
            else -> issuesWithNoAccess?.title
        } ?: ""
    }
}
