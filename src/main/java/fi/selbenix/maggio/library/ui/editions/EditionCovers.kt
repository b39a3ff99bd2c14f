/*
 * Helpers for edition grid cells. configureCover fixes the image height from the cover's aspect
 * ratio and then delegates to configureCoverWithoutResizing. That function requests a bitmap at
 * the laid-out size and guards the asynchronous result with the image tag.
 * updateDownloadInformation walks the recycler's attached children and forwards progress to the
 * two edition view holder kinds whose edition id matches. updateDownloadProgressView turns a
 * download state into the width and visibility of an overlay.
 */
package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsAdapter
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

/**
 * Sizes the cell's cover image to the edition's cover proportions at the cell's width, then loads
 * the cover into it. Returns the pending load.
 */
fun configureCover(edition: Edition, binding: MRecyclerGridItemIssueBinding, coverProvider: EditionCoverBitmapProvider): Cancelable? {
    // Before the first layout the image width is 0, so the root's width is used. If both are 0,
    // the height is left as it is.
    val width = binding.mImage.width.takeIf { it > 0 } ?: binding.root.width
    if (width > 0 && edition.coverSize.width > 0) {
        binding.mImage.layoutParams = binding.mImage.layoutParams.apply {
            // Integer arithmetic keeps the cover's proportions: a 300 px cell with a 1000x1500
            // cover gives 450 px.
            height = width * edition.coverSize.height / edition.coverSize.width
        }
    }
    return configureCoverWithoutResizing(edition, binding, coverProvider)
}

/**
 * Loads the edition's cover into the cell's image at the size the image is laid out with. A cover
 * that arrives after the cell was given another edition is dropped.
 */
fun configureCoverWithoutResizing(edition: Edition, binding: MRecyclerGridItemIssueBinding, coverProvider: EditionCoverBitmapProvider): Cancelable? {
    val image = binding.mImage
    // A fixed layout width wins over the measured one. match_parent and wrap_content are negative,
    // so they are skipped, and the root's width is the last resort.
    val width = image.layoutParams.width.takeIf { it > 0 } ?: image.width.takeIf { it > 0 } ?: binding.root.width
    val height = image.layoutParams.height.takeIf { it > 0 }
        ?: if (edition.coverSize.width > 0) width * edition.coverSize.height / edition.coverSize.width else width
    // The tag is set before the size check, so an older pending load for this image stops matching
    // even when no new load starts.
    image.tag = edition.id
    if (width <= 0 || height <= 0) {
        return null
    }
    return coverProvider.coverBitmapForEdition(edition, IntSize(width, height)) { bitmap ->
        if (image.tag == edition.id) {
            image.setImageBitmap(bitmap)
        }
    }
}

/**
 * Shows the download's progress on the cell of its edition, when that cell is on screen.
 */
fun RecyclerView.updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
    // Only attached children are visited.
    for (i in 0 until childCount) {
        when (val holder = getChildViewHolder(getChildAt(i))) {
            is EditionViewHolder ->
                if (holder.edition?.id == downloadInformation.edition.id) holder.updateDownloadInformation(downloadInformation)
            is DownloadedEditionsAdapter.EditionViewHolder ->
                if (holder.edition?.id == downloadInformation.edition.id) holder.updateDownloadInformation(downloadInformation)
        }
    }
}

/**
 * While the edition downloads, the progress view covers the part of the cover still to come (the
 * whole cover while the edition is being prepared); it goes away when the download ends.
 */
fun updateDownloadProgressView(cover: ImageView, progressIndicator: View, downloadInformation: EditionDownloadInformation) {
    when (downloadInformation.state) {
        EditionDownloadState.DOWNLOADING, EditionDownloadState.PREPARING_FOR_PRESENTATION -> {
            // Example: progress 0.3 leaves 0.7 of the cover width covered, so a 200 px cover gets
            // a 140 px overlay. Progress outside 0 to 1 is clamped first.
            val remaining = if (downloadInformation.state == EditionDownloadState.DOWNLOADING) 1f - downloadInformation.progress.coerceIn(0f, 1f) else 1f
            progressIndicator.layoutParams = progressIndicator.layoutParams.apply {
                width = Math.round(cover.width * remaining)
            }
            progressIndicator.visibility = View.VISIBLE
        }
        EditionDownloadState.COMPLETED, EditionDownloadState.CANCELLED, EditionDownloadState.FAILED ->
            progressIndicator.visibility = View.GONE
    }
}
