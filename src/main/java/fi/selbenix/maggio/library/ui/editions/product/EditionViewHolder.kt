/*
 * Binds one edition grid cell. bind() stores the edition and cancels any bind or cover load still
 * pending from the holder's previous use. It then posts a runnable to the root view that loads the
 * cover, sets the title and applies download progress, and points the image tap at the shared tap
 * flow. recycle() resets the same state, so a reused holder shows no stale cover or progress.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Handle for the cover load started by the last bind. The next bind or recycle cancels it so a
     * late bitmap cannot land on a view now showing another edition.
     */
    private var loadCoverCancelable: Cancelable? = null
    /**
     * Runnable queued by the last bind. It is removed on rebind and recycle so an old bind never
     * runs after the holder has moved on.
     */
    private var pendingBind: Runnable? = null
    var edition: Edition? = null

    fun bind(
        edition: Edition,
        information: EditionDownloadInformation?
    ) {
        this.edition = edition
        pendingBind?.let { binding.root.removeCallbacks(it) }
        loadCoverCancelable?.cancel()

        // Deferred through post, so it runs on a later pass of the view's message queue. It
        // captures this call's edition and information, not the holder's fields.
        val bindRunnable = Runnable {
            loadCoverCancelable = configureCover(edition, binding, coverProvider)

            binding.mName.text = edition.title

            binding.root.requestLayout()

            if (information != null) {
                updateDownloadInformation(information)
            }
        }
        pendingBind = bindRunnable
        binding.root.post(bindRunnable)

        // The listener is replaced on every bind, so a tap emits the edition bound last. Emit
        // suspends until subscribers receive it, which is why it runs in a coroutine.
        binding.mImage.setOnClickListener {
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
    }

    fun recycle() {
        edition = null
        pendingBind?.let { binding.root.removeCallbacks(it) }
        pendingBind = null
        loadCoverCancelable?.cancel()
        // Clears the cover so a recycled cell doesn't flash its previous edition.
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.visibility = View.GONE
    }

    fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) = updateDownloadProgressView(
        binding.mImage,
        binding.mIssueLoadingProgress,
        downloadInformation
    )
}
