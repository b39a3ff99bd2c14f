/*
 * Drives the product editions screen. Construction sets the empty text, installs a grid layout
 * manager with an empty ConcatAdapter, and then subscribes to the content provider. Each model
 * update either rebuilds the adapter chain or swaps changed section models into the existing
 * adapters. The chain is a LatestEditionAdapter at index 0 followed by one collapsible adapter per
 * section. Tap and section-expanded flows from the child adapters are merged and forwarded to the
 * tap handler and the content provider. scrollToId computes an edition's flat position, loading
 * its section first when it isn't in the model, and smooth-scrolls there.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

internal class EditionsProductController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val localeContext: LocaleContext,
    internal val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
) {
    /**
     * The current adapter chain, replaced on each rebuild. The span lookup and the orientation
     * listener read it at call time rather than capturing it.
     */
    internal var adapter: ConcatAdapter? = null

    private val downloadReadButtonTitleProvider =
        DownloadReadButtonTitleProvider(localeContext,
            editionsStandalone.editions.downloadedEditionsProvider)

    private var refreshController: RefreshableEditionsContainerController? = null

    internal var contentProvider: EditionsProductFragmentContentProvider? = null

    /**
     * Latest model from the content flow; scrollToId searches it for the target edition.
     */
    internal var model: EditionsProductModel? = null

    /**
     * The view setup runs before subscribing, so the RecyclerView already has an adapter and a
     * layout manager when the first content arrives.
     */
    init {
        binding.mEmpty.text = localeContext.getString(R.string.ui_issues_empty_text)
        setupView()
        setupDataSource()
    }

    private fun createAdapters(model: EditionsProductModel?,
                               editionsStandalone: EditionsStandalone,
                               uiConfiguration: UiConfiguration,
                               libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?) {
        // A null model yields no adapters, which shows the empty view. Each section starts
        // collapsed exactly when it has no editions, so the first tap on an empty section expands
        // it and triggers a load through sectionExpandedFlow.
        val adapters = model?.run {
            listOf(
                LatestEditionAdapter(
                    context,
                    latestEdition,
                    editionsStandalone.editions.editionCoverProvider,
                    editionsStandalone.downloadCoordinator,
                    editionsStandalone.editionsDeleter,
                    lifecycleScope,
                    uiConfiguration,
                    libraryEditionsDisplayConfig,
                ) { downloadReadButtonTitleProvider.buttonTitleForProduct(model.latestEdition) },
            ) + sections.mapIndexed { index, section ->
                EditionsCollapsibleSectionAdapter(
                    context,
                    editionsStandalone.editions.editionCoverProvider,
                    editionsStandalone.downloadCoordinator,
                    lifecycleScope,
                    model.sections[index],
                    model.sections[index].editions.isEmpty(),
                )
            }
        }.orEmpty()

        // The loading indicator is hidden once any model arrives, even a null one.
        binding.mLoading.visibility = View.GONE
        if (adapters.isEmpty()) {
            binding.mRecyclerView.visibility = View.GONE
            binding.mEmpty.visibility = View.VISIBLE
        } else {
            binding.mRecyclerView.visibility = View.VISIBLE
            binding.mEmpty.visibility = View.GONE
        }

        // Every child adapter's taps are merged into one stream handled by the standalone tap
        // handler.
        adapters.map { it.editionTappedFlow }
            .merge()
            .onEach { editionsStandalone.editionTapHandler.handleTap(it) }
            .launchIn(lifecycleScope)

        // Only section adapters expose sectionExpandedFlow. An expansion asks the content provider
        // to fill that section.
        adapters.mapNotNull { (it as? EditionsCollapsibleSectionAdapter)?.sectionExpandedFlow }
            .merge()
            .onEach { contentProvider?.updateWithExpandedSection(it) }
            .launchIn(lifecycleScope)

        // With isolateViewTypes false, child view types pass through unchanged, so the span lookup
        // can compare ConcatAdapter.getItemViewType against the enum ordinals.
        val concatAdapter = ConcatAdapter(
            ConcatAdapter.Config.Builder().setIsolateViewTypes(false).setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS).build(),
            adapters
        )
        adapter = concatAdapter
        binding.mRecyclerView.adapter = concatAdapter
    }

    private fun setupDataSource() {
        val contentProvider = EditionsProductFragmentContentProvider(productTags, editionsStandalone, lifecycleScope, localeContext)
        this.contentProvider = contentProvider

        // Every emission goes to updateContent, which decides between a rebuild and an in-place
        // update.
        contentProvider.contentFlow
            .onEach { updateContent(update = it, editionsStandalone = editionsStandalone) }
            .launchIn(lifecycleScope)
    }

    private fun setupRecyclerView() {
        // An empty placeholder so the view has an adapter before the first model; createAdapters
        // replaces it.
        adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS).build()).also {
            binding.mRecyclerView.adapter = it
        }

        val layoutManager = EditionsGridLayoutManager(context = context).apply {
            // The latest edition and section headers fill a whole row, while edition cells take
            // one column. Example: with spanCount 3, a header uses a row and editions fill three
            // per row beneath it. Positions here are global across the ConcatAdapter.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Before any content exists there is nothing to classify, so every position
                    // takes one span.
                    val adapter = adapter ?: return 1
                    if (adapter.adapters.isEmpty()) {
                        return 1
                    }
                    return when (adapter.getItemViewType(position)) {
                        EditionsProductFragmentViewType.LATEST_EDITION.ordinal -> spanCount
                        EditionsProductFragmentViewType.HEADER.ordinal -> spanCount
                        EditionsProductFragmentViewType.EDITION.ordinal -> 1
                        else -> throw IllegalStateException("Unknown view type")
                    }
                }
            }
            orientation = RecyclerView.VERTICAL
        }
        binding.mRecyclerView.layoutManager = layoutManager

        binding.mRecyclerView.addItemDecoration(
            EditionsProductFragmentMarginDecoration(layoutManager),
        )

        binding.mRecyclerView.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                // UNKNOWN until the first layout is measured.
                private var previousOrientation: Orientation = Orientation.UNKNOWN

                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Orientation is judged from the view's own bounds. Width greater than or
                    // equal to height counts as landscape, so a square counts as landscape.
                    val currentOrientation: Orientation = when {
                        (right - left) >= (bottom - top) -> {
                            Orientation.LANDSCAPE
                        }
                        else -> {
                            Orientation.PORTRAIT
                        }
                    }

                    // The first layout only records the orientation; nothing has to be re-laid out
                    // yet.
                    if (previousOrientation == Orientation.UNKNOWN) {
                        previousOrientation = currentOrientation
                        return
                    }

                    // Example: bounds going from 1080×1920 to 1920×1080 flip PORTRAIT to
                    // LANDSCAPE. The re-attach is posted so it runs after the current layout pass
                    // instead of during it.
                    if (previousOrientation != currentOrientation) {
                        previousOrientation = currentOrientation
                        binding.mRecyclerView.post {
                            // Re-attach the adapter and keep the first visible item in place
                            val currentFirstVisiblePosition =
                                (binding.mRecyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                            binding.mRecyclerView.adapter = this@EditionsProductController.adapter
                            binding.mRecyclerView.layoutManager?.scrollToPosition(currentFirstVisiblePosition)
                        }
                    }
                }
            },
        )
    }

    private fun setupView() {
        setupRecyclerView()
        refreshController = RefreshableEditionsContainerController(
            binding.mIssuesRefreshContainer,
            lifecycleScope,
        )
    }

    /**
     * Relies on the chain shape built by createAdapters: index 0 is the latest-edition adapter,
     * then one section adapter per model section in order. A different shape makes a cast throw or
     * an index go out of range. Sections equal to their current model are left alone.
     */
    private fun updateAdapters(model: EditionsProductModel, adapter: ConcatAdapter) {
        adapter.adapters.forEachIndexed { index, localAdapter ->
            if (index == 0) {
                (localAdapter as LatestEditionAdapter).edition = model.latestEdition
            } else {
                val collapsibleAdapter = (localAdapter as EditionsCollapsibleSectionAdapter)
                if (collapsibleAdapter.sectionModel != model.sections[index - 1]) {
                    collapsibleAdapter.sectionModel = model.sections[index - 1]
                    // Editions are announced from row 1 because row 0 of a section adapter is its
                    // header; a collapsed section shows none (expand() announces them).
                    localAdapter.notifyItemRangeInserted(1, collapsibleAdapter.itemCount - 1)
                }
            }
        }
    }

    private fun updateContent(update: EditionsProductModelUpdate, editionsStandalone: EditionsStandalone) {
        val model = update.model
        this.model = model

        val uiConfiguration: UiConfiguration = uiConfiguration
        val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig? = libraryEditionsDisplayConfig

        // Only update rows if previous list exist, otherwise we need to create adapters
        val localAdapter = adapter
        // Rebuilds on a New update, before any adapter exists, or when the model is null; a null
        // model rebuild shows the empty view.
        if (update is EditionsProductModelUpdate.New || localAdapter == null || model == null) {
            createAdapters(model, editionsStandalone, uiConfiguration, libraryEditionsDisplayConfig)
        } else {
            updateAdapters(model, localAdapter)
        }
    }

    /**
     * Runs in lifecycleScope. completion is called right after the scroll starts. It is not called
     * when no adapter exists, or when the model is still null after loading.
     */
    fun scrollToId(uuid: String, completion: () -> Unit) {
        lifecycleScope.launchWithOuterScope {
            fun performScroll(uuid: UUID, model: EditionsProductModel) {
                // Computes the flat ConcatAdapter position, counting the latest-edition row as one
                // item. Example: latest at 0, collapsed section A at 1, section B's header at 2,
                // and B's edition at index 3. startIndex becomes 1 + 1 = 2, so the result is 2 + 1
                // + 3 = 6.
                val indexToScrollTo: Int = run {
                    if (model.latestEdition.id != uuid) {
                        val adapter = adapter ?: return
                        val childAdapters = adapter.adapters
                        var startIndex = 1 // 1 offset needed for latest issue index since this is the first item
                        model.sections.forEachIndexed { index, section ->
                            val itemIndex = section.editions.indexOfFirst { it.id == uuid }
                            if (itemIndex != -1) {
                                // Section header precedes the section's editions
                                (this@EditionsProductController.adapter?.adapters?.get(index + 1) as? EditionsCollapsibleSectionAdapter)
                                    ?.expand()
                                return@run startIndex + 1 + itemIndex
                            }
                            // Uses each adapter's current itemCount, so a collapsed section before
                            // the target counts as one row.
                            startIndex += childAdapters[index + 1].itemCount // index is +1 because latest issue is defined at zero index
                        }
                    }
                    // Reached when the target is the latest edition, or when no section contains
                    // it.
                    0
                }
                binding.mRecyclerView.smoothSnapToPosition(indexToScrollTo)
                completion()
            }

            // Throws IllegalArgumentException for a string that isn't a UUID.
            val uuidString = UUID.fromString(uuid)

            val model = model
            val isEditionLoaded = model?.latestEdition?.id == uuidString ||
                model?.sections?.flatMap { it.editions }
                    ?.any { issue -> issue.id == uuidString } == true

            // When the edition isn't in the model yet, the provider loads the section containing
            // it. After the job finishes, this.model is read again and the scroll uses whatever
            // updateContent has stored by then.
            if (model != null && isEditionLoaded) {
                performScroll(uuidString, model)
            } else {
                val job = contentProvider?.updateWithSectionContainingEdition(
                    id = uuidString,
                )
                job?.join()

                this@EditionsProductController.model?.let { updatedModel ->
                    performScroll(uuidString, updatedModel)
                }
            }
        }
    }
}

/**
 * Smooth scroll that aligns the target to the start edge by default instead of merely bringing it
 * into view. It does nothing when no layout manager is set.
 */
fun RecyclerView.smoothSnapToPosition(
    position: Int,
    snapMode: Int = LinearSmoothScroller.SNAP_TO_START
) {
    val smoothScroller = object : LinearSmoothScroller(this.context) {
        override fun getVerticalSnapPreference(): Int {
            return snapMode
        }

        override fun getHorizontalSnapPreference(): Int {
            return snapMode
        }
    }
    smoothScroller.targetPosition = position
    layoutManager?.startSmoothScroll(smoothScroller)
}
