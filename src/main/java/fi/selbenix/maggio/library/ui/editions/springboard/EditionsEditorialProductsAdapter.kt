/*
 * Shows a heading row followed by one grid cell per edition, and re-renders download progress
 * whenever the download coordinator reports changes. The data comes from an
 * EditorialProductsContent, and positions are shifted by one because row 0 is always the heading.
 * Taps on an edition reach the outside through editionTappedFlow, because every EditionViewHolder
 * emits into the same private mutable flow. Progress updates only reach the screen while a
 * RecyclerView is attached: it is stored in onAttachedToRecyclerView and cleared in
 * onDetachedFromRecyclerView. The collector for those updates runs in the supplied scope for as
 * long as that scope lives.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.standalone.databinding.SpringboardEditorialProductsHeaderBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class EditionsEditorialProductsAdapter internal constructor(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editorialProductsContent: EditorialProductsContent,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This flow has no replay and no buffer. A tap emitted while nothing is collecting
     * editionTappedFlow is therefore dropped rather than queued.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()

    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // Collection starts when the adapter is constructed, not when it is attached. The lambda
        // reads the recyclerView field each time a map arrives, so a map that arrives while
        // detached is simply skipped.
        downloadCoordinator.activeDownloadsFlow
            .onEach { activeDownloadsMap ->
                recyclerView?.let { recyclerView ->
                    activeDownloadsMap.values.forEach {
                        // Every entry in the coordinator's active-downloads map is pushed to the
                        // attached RecyclerView, not only entries for editions in this adapter.
                        recyclerView.updateDownloadInformation(it)
                    }
                }
            }
            .launchIn(scope)
    }

    override fun getItemCount(): Int {
        // The extra item is the heading row. For example, 3 editions give a count of 4, and 0
        // editions still give 1 (heading only).
        return editorialProductsContent.editions.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            // The enum ordinal serves as the view type and is turned back into the constant in
            // onCreateViewHolder through values()[viewType]. Reordering the enum therefore keeps
            // both sides consistent.
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal
        } else {
            EditionsSpringboardFragmentViewType.EDITION.ordinal
        }
    }

    /**
     * This is written only by the attach and detach callbacks, and it is read by the download
     * collector started in init.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(
                    editorialProductsContent.title,
                    editorialProductsContent.titleColor
                )
            }

            is EditionViewHolder -> {
                // Position 1 maps to editions[0], because position 0 is taken by the heading.
                val edition = editorialProductsContent.editions[position - 1]
                // The download state is looked up by edition id at bind time. It is null when the
                // edition is not currently downloading.
                val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
                holder.bind(edition, downloadInformation)
            }

            else -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType here only returns EDITORIAL_HEADER or EDITION, so the PRODUCT branch is
        // reached only if the view type comes from elsewhere.
        return when (EditionsSpringboardFragmentViewType.values()[viewType]) {
            EditionsSpringboardFragmentViewType.PRODUCT ->
                throw IllegalStateException("Latest edition should not be in a section")

            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> {
                val binding = SpringboardEditorialProductsHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }

            EditionsSpringboardFragmentViewType.EDITION -> {
                val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
                EditionViewHolder(
                    binding,
                    coverProvider,
                    mutableEditionTappedFlow
                )
            }

            else -> {
                // This covers any enum constants beyond the three handled above.
                throw IllegalStateException()
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing this reference makes the init collector stop updating a view that no longer
        // shows this adapter.
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            // The edition holder gets its own cleanup before the base class handles the recycled
            // view.
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    inner class HeaderViewHolder(private val binding: SpringboardEditorialProductsHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, titleColor: ColorGroup) {
            binding.title.text = title
            // The colour group is resolved against the view's own context, so the heading follows
            // the current light or dark theme.
            binding.title.setTextColor(titleColor.colorForCurrentTheme(binding.root.context))
        }
    }
}
