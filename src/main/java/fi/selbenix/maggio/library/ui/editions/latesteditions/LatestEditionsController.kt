/*
 * Shows three sections of latest editions (main, date-only supplements, other supplements) inside
 * one scrollable, pull-to-refresh layout and keeps them in step with a content flow. On
 * construction it first styles the views and hides all three cards, then starts collecting the
 * content provider's flow; each emission goes through updateContent, which shows or hides each
 * card by whether its list is empty and pushes the list into its view. Edition taps from all three
 * views are merged and passed to the shared tap handler. Every collection is launched in the given
 * scope, so it all stops when that scope is cancelled.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.Gravity
import androidx.core.view.isVisible
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Builds and wires everything in init, so a new instance starts collecting at once; it must be
 * created on a scope whose cancellation matches the lifetime of the binding.
 */
internal class LatestEditionsController(
    private val context: Context,
    private val colorsConfig: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) {
    private var contentProvider: LatestEditionsFragmentContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null

    /**
     * setupView runs first so that the cards start hidden and are styled before any content from
     * the provider can reach updateContent and set their visibility.
     */
    init {
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        val contentProvider = LatestEditionsFragmentContentProvider(
            config = config,
            editionsStandalone = editionsStandalone,
            scope = scope,
        ).also { contentProvider ->
            this.contentProvider = contentProvider
        }

        // Each emission replaces what all three sections show; collection lasts until the scope is
        // cancelled.
        contentProvider.contentFlow
            .onEach { contents ->
                updateContent(contents)
            }
            .launchIn(scope)
    }

    private fun setupView() {
        // Taps from the three views are merged into one stream, and each tapped edition goes to
        // the same handler, whichever section it came from.
        listOf(
            binding.mainIssuesView,
            binding.secondaryDateIssuesView,
            binding.secondaryIssuesView,
        )
            .map { it.editionTappedFlow }
            .merge()
            .onEach { edition ->
                editionsStandalone.editionTapHandler.handleTap(edition)
            }
            .launchIn(scope)

        binding.mainIssuesCardView.background = colorsConfig.mainLatestIssuesBackground
        binding.secondaryDateIssuesCardView.background = colorsConfig.getSecondaryLatestIssuesBackground(context)
        binding.secondaryIssuesCardView.background = colorsConfig.getSecondaryLatestIssuesBackground(context)

        // Cards stay hidden until the first content arrives, when updateContent decides visibility
        // per list.
        binding.mainIssuesCardView.isVisible = false
        binding.secondaryDateIssuesCardView.isVisible = false
        binding.secondaryIssuesCardView.isVisible = false

        binding.secondaryDateIssuesTitle.text = localeContext.getString(R.string.ui_latest_issues_today_supplements_title)
        binding.secondaryIssuesTitle.text = localeContext.getString(R.string.ui_latest_issues_supplements_title)

        binding.mainIssuesView.setIssuesTitleColor(colorsConfig.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(context))
        binding.secondaryDateIssuesView.setIssuesTitleColor(colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(context))
        binding.secondaryIssuesView.setIssuesTitleColor(colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(context))

        binding.mIssuesRefreshContainer.scrollView = binding.mLatestIssuesScrollView

        // Built on the same scope as the flows, so its work ends with theirs.
        refreshController = RefreshableEditionsContainerController(
            swipeRefreshLayout = binding.mIssuesRefreshContainer,
            coroutineScope = scope,
        )
    }

    /**
     * Each call hides the loading indicator and then sets every section from scratch. For example,
     * with two main editions, no date-only supplements and three other supplements, the main and
     * supplements cards are shown, the date card is hidden, and all three views still get their
     * lists, the hidden one an empty list.
     */
    private fun updateContent(content: LatestEditionsContent) {
        binding.mLoading.isVisible = false

        val mainCardView = binding.mainIssuesCardView
        val secondaryDateCardView = binding.secondaryDateIssuesCardView
        val secondaryCardView = binding.secondaryIssuesCardView

        mainCardView.isVisible = content.main.isNotEmpty()
        secondaryDateCardView.isVisible = content.secondaryDateOnly.isNotEmpty()
        secondaryCardView.isVisible = content.secondary.isNotEmpty()

        val mainView = binding.mainIssuesView
        val secondaryDateView = binding.secondaryDateIssuesView
        val secondaryView = binding.secondaryIssuesView

        // The main section is centred with the full-width, taller layout; both supplement sections
        // below are start-aligned with reduced height.
        updateLatestEditionView(
            view = mainView,
            lastEditions = content.main,
            gravity = Gravity.CENTER_HORIZONTAL,
            layoutMode = LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT,
        )

        updateLatestEditionView(
            view = secondaryDateView,
            lastEditions = content.secondaryDateOnly,
            gravity = Gravity.START,
            layoutMode = LatestEditionsViewLayoutMode.REDUCED_HEIGHT,
        )

        updateLatestEditionView(
            view = secondaryView,
            lastEditions = content.secondary,
            gravity = Gravity.START,
            layoutMode = LatestEditionsViewLayoutMode.REDUCED_HEIGHT,
        )
    }

    /**
     * Each view gets the same cover provider, download coordinator and controller scope, so work
     * started by a view ends with that scope.
     */
    private fun updateLatestEditionView(
        view: LatestEditionsView,
        lastEditions: List<Edition>,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
    ) {
        view.update(
            editions = lastEditions,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            gravity = gravity,
            layoutMode = layoutMode,
            scope = scope,
        )
    }
}
