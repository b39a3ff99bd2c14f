/*
 * Adapter for one collapsible section. Position 0 is always the header; while expanded, positions
 * 1..n map to sectionModel.editions[0..n-1]. Tapping the header flips isCollapsed and announces
 * the inserted or removed range. Expanding a section with no editions instead emits the section on
 * sectionExpandedFlow so a listener can load it. A collector started in init pushes active
 * download progress to the attached RecyclerView, but only while the section is expanded. Edition
 * taps from the holders surface through editionTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsCollapsibleSectionAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    var sectionModel: EditionsSection,
    private var isCollapsed: Boolean = true
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView, so download
     * updates are dropped while detached.
     */
    private var recyclerView: RecyclerView? = null
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()

    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsSection>()
    val sectionExpandedFlow = mutableSectionExpandedFlow.asSharedFlow()

    init {
        // Runs for the life of scope, not of attachment. Every value in each emitted map is
        // forwarded, whichever section holds that edition.
        downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            recyclerView?.let { recyclerView ->
                if (isCollapsed) return@let

                downloads.values.forEach { download ->
                    recyclerView.updateDownloadInformation(download)
                }
            }
        }.launchIn(scope)
    }

    /**
     * The flag is flipped before notifying so getItemCount already reflects the new state.
     * Example: 4 editions, going from collapsed to expanded changes the count from 1 to 5 and
     * inserts rows 1..4. Expanding an empty section inserts nothing and emits the section instead.
     * Collapsing an empty one only refreshes the header.
     */
    private fun toggle() {
        isCollapsed = !isCollapsed

        if (sectionModel.editions.isNotEmpty()) {
            if (isCollapsed) {
                notifyItemRangeRemoved(1, sectionModel.editions.size)
            } else {
                notifyItemRangeInserted(1, sectionModel.editions.size)
            }
        } else if (!isCollapsed) {
            launchWithOuterScope(Scopes.main) {
                mutableSectionExpandedFlow.emit(sectionModel)
            }
        }

        // Rebinds the header so the indicator rotation follows the new state.
        notifyItemChanged(0)
    }

    /**
     * One-way reveal used before scrolling to an edition. It does nothing when already expanded
     * and, unlike toggle, neither rebinds the header nor emits.
     */
    fun expand() {
        if (!isCollapsed) {
            return
        }

        isCollapsed = false
        notifyItemRangeInserted(1, sectionModel.editions.size)
    }

    /**
     * Example: 3 editions give 1 row collapsed and 4 rows expanded.
     */
    override fun getItemCount() = if (isCollapsed) {
        1
    } else {
        1 + sectionModel.editions.size
    }

    /**
     * Returns the enum ordinal. onCreateViewHolder maps it back with values()[viewType], and the
     * controller's span lookup compares against the same ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        val type = if (position == 0) {
            EditionsProductFragmentViewType.HEADER
        } else {
            EditionsProductFragmentViewType.EDITION
        }

        return type.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(sectionModel.title, isCollapsed)
            // Re-attached on each bind; every header tap goes through toggle().
            holder.itemView.setOnClickListener {
                toggle()
            }
        } else if (holder is EditionViewHolder) {
            // Offset by one because row 0 is the header.
            val edition = sectionModel.editions[position - 1]
            // Null when the edition has no active download.
            val information = downloadCoordinator.activeDownloads[edition.id]

            holder.bind(edition, information)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val type = EditionsProductFragmentViewType.values()[viewType]
        return when (type) {
            EditionsProductFragmentViewType.LATEST_EDITION -> {
                // getItemViewType here never yields LATEST_EDITION, so reaching this branch means
                // a foreign view type was passed in.
                throw IllegalStateException("Latest edition should not be in a section")
            }
            EditionsProductFragmentViewType.HEADER -> {
                val binding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                return HeaderViewHolder(binding)
            }
            EditionsProductFragmentViewType.EDITION -> {
                val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
                return EditionViewHolder(binding, coverProvider, mutableEditionTappedFlow)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            // Cancels the holder's pending bind and cover load before the view is reused.
            holder.recycle()
        }

        super.onViewRecycled(holder)
    }

    internal inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, isCollapsed: Boolean) {
            binding.mSectionTitle.text = title
            // 0° while collapsed, 90° while expanded.
            binding.mSectionIndicator.rotation = if (isCollapsed) {
                0f
            } else {
                90f
            }
        }
    }
}
