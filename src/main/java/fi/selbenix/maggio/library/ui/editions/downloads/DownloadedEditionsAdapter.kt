/*
 * Shows downloaded editions in a grid, with one header row at adapter position 0, so every adapter
 * position is one more than the matching index into `editions`. Each edition cell is bound with
 * its cover, title, current download information and selection state, and a tap on its image is
 * emitted through `editionTappedFlow`. Later download progress from the coordinator and changes to
 * `selectedEditions` are pushed into cells that are already bound, without a rebind. Both need the
 * RecyclerView reference, which is held only between attach and detach.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DownloadedEditionsAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {

    inner class EditionViewHolder(private val binding: MRecyclerGridItemIssueBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Handle for the cover load in flight. It is cancelled on rebind and on recycle so that a
         * late bitmap for an earlier edition does not land in a reused cell.
         */
        private var loadCoverCancelable: Cancelable? = null
        /**
         * Read by updateVisibleCells to choose the overlay state; null after recycle.
         */
        var edition: Edition? = null

        fun bind(edition: Edition, downloadInfo: EditionDownloadInformation?, isSelected: Boolean) {
            this.edition = edition
            loadCoverCancelable?.cancel()
            // Cover, title and progress are applied in a posted runnable. The cancel is repeated
            // inside because another bind may have started a load between this call and the
            // runnable running.
            binding.root.post {
                loadCoverCancelable?.cancel()
                loadCoverCancelable = configureCover(edition, binding, coverProvider)
                binding.mName.text = edition.title
                binding.root.requestLayout()
                if (downloadInfo != null) {
                    updateDownloadInformation(downloadInfo)
                }
            }

            binding.mImage.setOnClickListener {
                // The flow has no replay or buffer, so emit waits for current collectors. A tap
                // made while nothing collects is dropped.
                Scopes.main.launch {
                    mutableEditionTappedFlow.emit(edition)
                }
            }

            // Unlike the cover and title, the overlay is set at once rather than posted.
            updateSelectedOverlay(isSelected)
        }

        fun updateDownloadInformation(information: EditionDownloadInformation) {
            updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, information)
        }

        fun recycle() {
            this.edition = null
            loadCoverCancelable?.cancel()

            // Clears the bitmap so a reused cell does not briefly show the previous cover.
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(isSelected: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (isSelected) View.VISIBLE else View.GONE
        }

    }

    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            // Set once at creation because onBindViewHolder does nothing for the header.
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_downloads)
            binding.mSectionIndicator.visibility = View.GONE
        }
    }

    private val layoutInflater = LayoutInflater.from(context)
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()

    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    /**
     * Null while detached, which turns progress and selection refreshes into no-ops.
     */
    private var recyclerView: RecyclerView? = null

    var editions: List<Edition> = listOf()
        set(value) {
            field = value
            // No diffing is done, so any new list rebinds every cell.
            notifyDataSetChanged()
        }

    var selectedEditions: Set<Edition> = setOf()
        set(value) {
            field = value
            // Only on-screen cells are touched here. Other cells get their selection from
            // onBindViewHolder when bound.
            updateVisibleCells()
        }

    /**
     * This collection runs for the whole life of `scope`, not just while attached. Updates that
     * arrive while detached are skipped, and cells read `activeDownloads` again on their next
     * bind.
     */
    init {
        // Refresh download progress of the visible cells whenever active downloads change
        downloadCoordinator.activeDownloadsFlow.onEach {
            val recyclerView = this.recyclerView ?: return@onEach

            it.values.forEach { information ->
                recyclerView.updateDownloadInformation(information)
            }
        }.launchIn(scope)
    }

    private fun updateVisibleCells() {
        val recyclerView = recyclerView ?: return

        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return

        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

        // With nothing visible both positions are NO_POSITION (-1). The single lookup then returns
        // null and is skipped. The header at 0 fails the cast and is skipped too.
        for (position in firstVisiblePosition..lastVisiblePosition) {
            val cell = recyclerView.findViewHolderForAdapterPosition(position) as? EditionViewHolder ?: continue
            // A cell whose edition is null, for example one already recycled, is treated as
            // unselected.
            cell.updateSelectedOverlay(cell.edition?.let { selectedEditions.contains(it) } ?: false)
        }
    }

    /**
     * The returned value is an enum ordinal, which onCreateViewHolder maps back.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            DownloadedEditionsFragmentViewType.HEADER
        } else {
            DownloadedEditionsFragmentViewType.EDITION
        }.ordinal
    }

    /**
     * The header spans the whole row; each edition takes one column.
     */
    fun getSpanSize(position: Int, spanCount: Int): Int = if (position == 0) spanCount else 1

    override fun getItemCount(): Int {
        // The extra item is the header, so an empty list still shows the header alone.
        return editions.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (DownloadedEditionsFragmentViewType.values()[viewType]) {
            DownloadedEditionsFragmentViewType.HEADER -> {
                MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false).let(::HeaderViewHolder)
            }
            DownloadedEditionsFragmentViewType.EDITION -> {
                MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false).let(::EditionViewHolder)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                return
            }

            is EditionViewHolder -> {
                // Shifts past the header: adapter position 3 shows editions[2].
                val edition = editions[position - 1]
                // The download information is null when the edition has no active download, and
                // bind then leaves the progress view as it is.
                holder.bind(edition, downloadCoordinator.activeDownloads[edition.id], selectedEditions.contains(edition))
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        // Cover cleanup runs before the superclass handles the recycled holder.
        super.onViewRecycled(holder)
    }
}
