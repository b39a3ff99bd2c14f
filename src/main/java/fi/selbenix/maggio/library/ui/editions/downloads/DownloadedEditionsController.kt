/*
 * Drives the downloaded-editions screen. A content provider emits the current list of downloaded
 * editions, and each list is pushed into both the grid adapter and a deletion coordinator. Each
 * list also switches between the empty-state message and the grid. Taps on grid items either
 * toggle selection while edit mode is on or go to the standalone's tap handler. The delete
 * toolbar's buttons drive the coordinator's edit mode, selection and deletion. Every collector
 * runs in the given lifecycle scope and ends with it, and the initial load is launched only after
 * the collectors and the toolbar exist.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.DownloadedEditionsFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DownloadedEditionsController(
    private val context: Context,
    private val binding: FragmentDownloadedEditionsBinding,
    internal val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val localeContext: LocaleContext,
) {
    /**
     * Stays null until near the end of setup, so the safe call in updateDeletionUI quietly skips
     * any update emitted before the toolbar is built.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null

    init {
        // Runs from init, so constructing the controller binds the views and starts all collectors
        // at once.
        setup()
    }

    private fun setup() {
        binding.empty.text = localeContext.getString(R.string.ui_no_downloads_message)

        val toolbarBinding = binding.mDeleteItemsToolbar
        val recyclerView = binding.recyclerView
        // The coordinator owns edit mode and the selected set; its allEditions is kept in step
        // with the adapter by the content collector below.
        val deletionCoordinator = DeletionCoordinator(
            editionsStandalone.editionsDeleter,
            lifecycleScope,
        )
        val adapter = DownloadedEditionsAdapter(
            context = context,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            scope = lifecycleScope,
            localeContext = localeContext,
        )

        val provider = DownloadedEditionsFragmentContentProvider(
            editionsStandalone = editionsStandalone,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            editionsDeleter = editionsStandalone.editionsDeleter,
            scope = lifecycleScope,
        )

        // Each emission replaces the whole list in both the coordinator and the adapter, then
        // refreshes the toolbar and the empty-state visibility.
        provider.contentFlow
            .onEach {
                deletionCoordinator.allEditions = it
                adapter.editions = it
                // Passes whether any edition is still selected, not whether edit mode is on.
                updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
                updateView(it)
            }.launchIn(lifecycleScope)

        // Selection changes only repaint the adapter's highlights and the toolbar; grid and
        // empty-state visibility are left alone.
        deletionCoordinator.selectedEditionsFlow
            .onEach {
                adapter.selectedEditions = it
                updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
            }.launchIn(lifecycleScope)

        val layoutManager = EditionsGridLayoutManager(context).apply {
            // The adapter decides how many of the layout's spanCount columns each position
            // occupies, reading spanCount at lookup time.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    adapter.getSpanSize(position, this@apply.spanCount)
            }
            orientation = RecyclerView.VERTICAL
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            DownloadedEditionsFragmentMarginDecoration(layoutManager),
        )

        // In edit mode a tap toggles selection; otherwise it is handed to the standalone tap
        // handler.
        adapter.editionTappedFlow.onEach { edition ->
            if (deletionCoordinator.isInEditMode) {
                deletionCoordinator.toggleEditionSelection(edition)
            } else {
                editionsStandalone.editionTapHandler.handleTap(edition)
            }
        }.launchIn(lifecycleScope)

        deleteToolbar = DeleteItemsToolbar(
            deleteToolbar = toolbarBinding.mDeleteItemsToolbar,
            deleteInactive = toolbarBinding.mToolbarDeleteItemsEditInactive,
            deleteActive = toolbarBinding.mToolbarDeleteItemsEditActive,
            toolbarTitle = localeContext.getString(R.string.ui_delete_issues),
            listener = object : DeleteItemsToolbar.Listener {
                override fun onDeleteButton() = deletionCoordinator.deleteSelectedEditions()
                override fun onItemDeletionModeActivated() = deletionCoordinator.enableEditMode()
                override fun onDone() = deletionCoordinator.disableEditMode()
                override fun onSelectButton() = deletionCoordinator.toggleSelectAllEditions()
                // Reads the adapter's list, which mirrors the latest provider emission, so an
                // empty screen reports no items.
                override fun viewContainsItems(): Boolean = adapter.editions.isNotEmpty()
            },
        )

        // Launched last so that all collectors above are already running when loading starts.
        lifecycleScope.launch {
            provider.load()
        }
    }

    private fun updateDeletionUI(isDeletionAttempted: Boolean) {
        deleteToolbar?.update(isDeletionAttempted)
    }

    private fun updateView(editions: List<Edition>) {
        // An empty list shows the message and removes the grid from layout; any other list does
        // the reverse.
        if (editions.isEmpty()) {
            binding.empty.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.empty.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }
}
