package fi.selbenix.maggio.library.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.standalone.databinding.MIssueViewBinding
import fi.selbenix.maggio.library.ui.displaySize
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders

/**
 * The latest issue of a product, large: its cover and title (m_issue_view, so the issue's download
 * progress shows on it as on any cover) and the buttons the interactor offers for it (Read,
 * Download or Cancel). A tap on the cover is the interactor's default action.
 */
@SuppressLint("ViewConstructor")
class LatestIssueView(context: Context, val interactor: LatestIssueViewInteractor) :
    LinearLayout(context), LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {

    private val binding = MIssueViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val buttonsLayout = LinearLayout(context).apply { gravity = Gravity.CENTER_HORIZONTAL }

    init {
        orientation = VERTICAL
        addView(buttonsLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        binding.mImage.setOnClickListener { interactor.defaultActionClick() }
        interactor.viewModelListener = this
    }

    fun setIssue(issue: CatalogEntry) {
        binding.mName.text = issue.name
        issue.coverImageUrl?.let { url ->
            // The cover takes half the screen's shorter side, in the cover's proportions.
            val screen = displaySize(context)
            val width = minOf(screen.width, screen.height) / 2
            val coverSize = issue.coverImageSize
            val size = IntSize(width, if (coverSize.width > 0) width * coverSize.height / coverSize.width else width * 4 / 3)
            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(url, size, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
            loadImageWithPlaceholders(resources, scaledImageUrl, size, binding.mImage)
        }
        interactor.issue = issue
    }

    override fun onViewModelUpdate(buttons: LatestIssueButtonsViewModel) {
        buttonsLayout.removeAllViews()
        buttons.buttons.forEach { model ->
            buttonsLayout.addView(Button(context).apply {
                text = model.title
                setOnClickListener { model.action() }
            })
        }
    }
}
