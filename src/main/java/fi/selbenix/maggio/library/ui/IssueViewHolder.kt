/*
 * Drives one issue cell, finding its views once in the constructor and then switching their
 * visibility between three states. waiting and start hide the title behind an indeterminate
 * spinner. updateDownloadingProgress shows a shrinking overlay on the cover together with percent
 * text. done, and a change of issueId, restore the idle state and clear the selection overlay.
 * Because RecyclerView reuses holders, the issueId setter clears progress left over from the issue
 * the holder showed before.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import java.util.Locale
import java.util.UUID

/**
 * View holder for an issue cover with its title and download progress.
 */
class IssueViewHolder : RecyclerView.ViewHolder {
    private val titleView: TextView

    /**
     * Both are nullable and used only through null checks, so a layout without
     * m_selected_issue_overlay or m_info_area still binds.
     */
    private val selectedOverlay: View?

    private val infoArea: View?

    /**
     * Setting a different, non-null issue resets the progress views.
     */
    var issueId: UUID? = null
        set(value) {
            // Assigning null or the same id leaves the views untouched, so rebinding the same
            // issue keeps its current progress display.
            if (value != null && value != field) {
                this.reset()
            }
            field = value
        }

    val imageView: ImageView

    private val loadingProgressView: FrameLayout

    private val progressBar: ProgressBar

    private val progressTitle: TextView

    @JvmOverloads
    constructor(
        issueView: View,
        hideInfoArea: Boolean = false,
    ) : super(issueView) {
        titleView = issueView.findViewById(R.id.m_name)
        imageView = issueView.findViewById(R.id.m_image)
        loadingProgressView = issueView.findViewById(R.id.m_issue_loading_progress)
        progressBar = issueView.findViewById(R.id.m_progress)
        progressTitle = issueView.findViewById(R.id.m_progress_text)
        selectedOverlay = issueView.findViewById(R.id.m_selected_issue_overlay)
        infoArea = issueView.findViewById(R.id.m_info_area)
        // GONE rather than INVISIBLE, so the info area gives up its space in the layout.
        if (hideInfoArea && infoArea != null) {
            infoArea.visibility = View.GONE
        }
    }

    fun setTitle(title: String) {
        this.titleView.text = title
    }

    fun waiting() = this.showIndeterminateProgressBar()

    fun start() = this.showIndeterminateProgressBar()

    fun updateDownloadingProgress(
        percent: Int,
        description: String?,
    ) = this.updateDownloadProgress(percent, description)

    fun done() = this.reset()

    private fun reset() {
        this.loadingProgressView.visibility = View.GONE
        this.titleView.visibility = View.VISIBLE
        this.progressTitle.visibility = View.GONE
        // INVISIBLE keeps the bar's layout space while it is hidden.
        this.progressBar.visibility = View.INVISIBLE
        setSelected(false)
    }

    private fun showIndeterminateProgressBar() {
        this.loadingProgressView.visibility = View.GONE
        this.titleView.visibility = View.INVISIBLE
        this.progressBar.visibility = View.VISIBLE
        this.progressBar.isIndeterminate = true
        this.progressTitle.visibility = View.GONE
    }

    private fun updateDownloadProgress(
        percent: Int,
        description: String?,
    ) {
        // Determinate progress is shown only by the overlay and its text; the spinner is hidden in
        // this state.
        this.loadingProgressView.visibility = View.VISIBLE
        this.titleView.visibility = View.VISIBLE
        this.progressBar.visibility = View.INVISIBLE
        this.progressTitle.visibility = View.VISIBLE
        this.updateProgressView(percent, description)
    }

    fun setSelected(selected: Boolean) {
        this.selectedOverlay?.visibility = (if (selected) View.VISIBLE else View.GONE)
    }

    @SuppressWarnings("MagicNumber")
    private fun updateProgressView(
        percent: Int,
        description: String?,
    ) {
        // A negative percent leaves the overlay and text as they were.
        if (percent < 0) {
            return
        }

        val layoutParams = this.loadingProgressView.layoutParams
        // The overlay covers the part of the cover not yet downloaded: a 300px-wide image at 40%
        // gives 300 - 120 = 180px.
        val width =
            imageView.width - (this.imageView.width.toFloat() * (percent.toFloat() / 100)).toInt()
        // An unchanged width skips both the relayout and the text update, even when description
        // differs.
        if (width == layoutParams.width) {
            return
        }

        layoutParams.width = width
        layoutParams.height = this.imageView.height
        this.loadingProgressView.layoutParams = layoutParams

        // Locale.US fixes the number format; a null description is printed as the text null.
        val text = java.lang.String.format(Locale.US, "%d%% %s", percent, description)
        progressTitle.text = text
    }
}
