/*
 * Shows an edition's bookmarks in a grid: a single header row at adapter position 0, then one cell
 * per bookmark, so every bookmark's position is its list index plus one. Assigning bookmarks picks
 * between animated removal notifications and a full refresh, while assigning selectedBookmarks
 * repaints only the selection overlays of visible cells. The adapter keeps its RecyclerView
 * between attach and detach for that repaint. Taps on a cover are emitted on bookmarkTappedFlow
 * for whoever collects it.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import fi.selbenix.maggio.library.util.PicassoHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EditionBookmarksAdapter(
    private val context: Context,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BookmarkTapSource {
    private val layoutInflater = LayoutInflater.from(context)

    private var recyclerView: RecyclerView? = null

    var bookmarks: List<Bookmark> = emptyList()
        set(value) {
            // The new list is stored before any notify call, so the item count that RecyclerView
            // reads afterwards already matches.
            val previousBookmarks = field
            field = value
            if (previousBookmarks == value) {
                return
            }
            // Example: going from [A, B, C] to [A, C] removes B at index 1, which is reported as
            // position 2. Other changes, such as additions or reordering, take the full refresh
            // below.
            if (previousBookmarks.size > value.size && previousBookmarks.containsAll(value)) {
                // We have less, and all the remaining bookmarks are the same, so this is removals
                val updatedBookmarks = value.toSet()
                // Set subtraction keeps every old bookmark that is not in the new list, in the old
                // order, so the indices mapped next ascend before they are reversed.
                val removedBookmarks = previousBookmarks - updatedBookmarks
                removedBookmarks
                    .map(previousBookmarks::indexOf)
                    .reversed() // Notify from the end so the earlier positions stay valid
                    .forEach { notifyItemRemoved(it + 1) } // +1 for the header row
            } else {
                notifyDataSetChanged()
            }
        }

    /**
     * Changing the selection leaves the list unchanged. Cells bound later pick up their overlay
     * state from this set in onBindViewHolder.
     */
    var selectedBookmarks: Set<Bookmark> = emptySet()
        set(value) {
            field = value
            updateVisibleCells()
        }

    /**
     * Repaints only the overlays of cells on screen, without rebinding them, so covers are not
     * reloaded.
     */
    private fun updateVisibleCells() {
        // Nothing is repainted while detached or with a layout manager other than
        // GridLayoutManager.
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
            // The header and any position without a holder fail this cast or lookup and are
            // skipped.
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(i) as? BookmarkViewHolder
                ?: continue
            viewHolder.updateSelectedOverlay(viewHolder.bookmark in selectedBookmarks)
        }
    }

    /**
     * With no replay or buffer, emit suspends until current collectors take the tap, and a tap
     * with no collector is dropped.
     */
    private val mutableBookmarkTappedFlow: MutableSharedFlow<Bookmark> = MutableSharedFlow()
    override val bookmarkTappedFlow: SharedFlow<Bookmark> = mutableBookmarkTappedFlow.asSharedFlow()

    /**
     * The header spans the whole row; each bookmark takes one column.
     */
    fun getSpanSize(position: Int, spanCount: Int): Int = if (position == 0) spanCount else 1

    // One extra row for the header
    override fun getItemCount() = bookmarks.count() + 1

    /**
     * The enum ordinal is the view type, and onCreateViewHolder turns it back into the enum by
     * indexing enumValues.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionBookmarksFragmentViewType.HEADER.ordinal
        } else {
            EditionBookmarksFragmentViewType.BOOKMARK.ordinal
        }
    }

    /**
     * The reference is what updateVisibleCells uses to reach the visible holders.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * The header is not rebound because its title is set once when its holder is created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BookmarkViewHolder -> {
                // Subtracts the header row, so position 1 shows bookmarks[0].
                val index = position - 1
                val bookmark = bookmarks[index]
                holder.bind(bookmark, bookmark in selectedBookmarks)
            }
            else -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val currentViewType = enumValues<EditionBookmarksFragmentViewType>()[viewType]
        return when (currentViewType) {
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                val binding =
                    BookmarkCellBinding.inflate(layoutInflater, parent, false)
                BookmarkViewHolder(binding)
            }
            EditionBookmarksFragmentViewType.HEADER -> {
                val binding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Clears a bookmark cell before it is reused for another position.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is BookmarkViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    inner class BookmarkViewHolder(private val binding: BookmarkCellBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var bookmark: Bookmark? = null

        private var loadImageJob: Job? = null

        /**
         * Each bind replaces the click listener, so a reused cell emits its current bookmark.
         */
        fun bind(bookmark: Bookmark, isBookmarkSelected: Boolean) {
            this.bookmark = bookmark
            // Posted so the cover is sized after the cell has a laid-out width, because
            // configureCover reads binding.root.width.
            binding.root.post {
                configureCover(bookmark)
                binding.mName.setText(bookmark.description)
                binding.root.requestLayout()
            }

            binding.mImage.setOnClickListener {
                // Launched in a coroutine because emit is a suspending call.
                Scopes.main.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }

            updateSelectedOverlay(isBookmarkSelected)
        }

        /**
         * Requests a cropped image the width of the cell and 144 dp tall. Without a thumbnail URL
         * it returns early, and the cover keeps the empty bitmap set by recycle.
         */
        private fun configureCover(bookmark: Bookmark) {
            val bookmarkThumbnail = bookmark.thumbnailUrl ?: return
            val thumbnailUrl = bookmarkThumbnail.toString()
            with(binding.mImage) {
                val size = IntSize(
                    binding.root.width,
                    Helpers.convertDpToPixels(this@EditionBookmarksAdapter.context, 144f).toInt()
                )
                val scaledImageUrl =
                    ScaledImageUrlProvider.scaledImageUrl(
                        thumbnailUrl,
                        size,
                        1,
                        ScaledImageUrlProvider.ScaledImageMode.CROP
                    )
                loadImageWithPlaceholders(
                    resources,
                    scaledImageUrl,
                    size,
                    this,
                )
            }
        }

        fun recycle() {
            // A recycled holder reports no bookmark, so updateVisibleCells tests null against the
            // selection.
            bookmark = null
            loadImageJob?.cancel()
            // A cover load still running for this cell ends here, so it cannot land in the reused cell.
            PicassoHolder.picasso.success { it.cancelRequest(binding.mImage) }
            // Blanks the cover so the previous bookmark's image does not show in the reused cell.
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(showOverlay: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (showOverlay) View.VISIBLE else View.GONE
        }

    }

    inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The title and the hidden indicator are set once here, since onBindViewHolder does
         * nothing for the header.
         */
        init {
            binding.mSectionTitle.setText(localeContext.getString(R.string.ui_tab_title_bookmarks))
            binding.mSectionIndicator.visibility = View.GONE
        }
    }

}
