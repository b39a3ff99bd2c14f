/*
 * Shows a grid of edition covers for a fixed list, with a caption chosen by
 * SpringboardConfig.issueTitle. Each holder starts an asynchronous cover load through
 * configureCover and keeps the returned Cancelable. That load is cancelled on rebind and on
 * recycle, so a late result cannot land in a reused cell. A tap on a cover emits that edition's
 * productTag on productTappedFlow from a coroutine in Scopes.main.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

public class EditionsSpringboardAdapter internal constructor(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editions: List<Edition>,
    private val springboardConfig: SpringboardConfig
) : RecyclerView.Adapter<EditionsSpringboardAdapter.SpringboardItemHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The mutable flow is internal so that module code can emit into it, while outside callers
     * only see the read-only productTappedFlow.
     */
    internal val mutableProductTappedFlow: MutableSharedFlow<String> = MutableSharedFlow()
    public val productTappedFlow: SharedFlow<String> = mutableProductTappedFlow.asSharedFlow()

    override fun getItemCount(): Int {
        return editions.size
    }

    override fun getItemViewType(position: Int): Int {
        // There is a single view type, so onCreateViewHolder ignores viewType and always inflates
        // the issue grid item.
        return EditionsSpringboardFragmentViewType.PRODUCT.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpringboardItemHolder {
        val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
        return SpringboardItemHolder(binding)
    }

    override fun onBindViewHolder(holder: SpringboardItemHolder, position: Int) {
        holder.bindEdition(editions[position])
    }

    override fun onViewRecycled(holder: SpringboardItemHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    public inner class SpringboardItemHolder internal constructor(private val binding: MRecyclerGridItemIssueBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * This holds the handle of the most recent cover load for this holder, or null before the
         * first bind.
         */
        private var loadCoverCancelable: Cancelable? = null

        public fun bindEdition(edition: Edition) {
            // Cancelling here stops a load from a previous bind as soon as the holder is rebound,
            // without waiting for the posted block to run.
            loadCoverCancelable?.cancel()
            binding.root.post {
                // If bindEdition runs twice before the first posted block executes, each posted
                // block cancels the load that the earlier one started, so only the latest cover
                // load survives.
                loadCoverCancelable?.cancel()
                loadCoverCancelable = configureCover(edition, binding, coverProvider)

                when (springboardConfig.issueTitle) {
                    SpringboardConfig.IssueTitle.PRODUCT -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.productName
                    }

                    SpringboardConfig.IssueTitle.TITLE -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.title
                    }

                    SpringboardConfig.IssueTitle.NONE -> {
                        // With NONE the caption area is hidden, and recycle sets it back to
                        // VISIBLE before the holder is reused.
                        binding.mInfoArea.visibility = View.GONE
                    }

                    else -> {
                        null
                    }
                }
                // Changing visibility and text can change the cell's size, so a new layout pass is
                // requested after the caption is set.
                binding.root.requestLayout()
            }
            binding.mImage.setOnClickListener {
                // emit suspends, so it runs in a coroutine. With no active collector the tag is
                // dropped, because the flow has no replay or buffer.
                Scopes.main.launch {
                    mutableProductTappedFlow.emit(edition.productTag)
                }
            }
        }

        /**
         * This resets the holder to a neutral state: it stops any pending cover load, removes the
         * old bitmap so it does not flash on reuse, and restores the caption area that NONE may
         * have hidden.
         */
        public fun recycle() {
            loadCoverCancelable?.cancel()
            binding.mImage.setImageBitmap(null)
            binding.mInfoArea.visibility = View.VISIBLE
        }
    }
}
