/*
 * Drives the bookmarks screen by wiring three collaborators into flows collected in the given
 * scope: a deletion coordinator, an adapter and a content provider. Loaded bookmarks go to both
 * the coordinator and the adapter, selection changes repaint the adapter and toolbar, and each
 * finished deletion triggers a reload. Taps toggle selection in edit mode and otherwise open the
 * bookmarked edition at its page. Setup runs once from the constructor and requests the first load
 * only after every collector has been launched.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.EditionBookmarksFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID

/**
 * Every collector is started with launchIn on scope, so all of them stop when that scope is
 * cancelled.
 */
internal class EditionBookmarksController(private val context: Context,
                                                 private val binding: FragmentEditionBookmarksBinding,
                                                 private val bookmarksGateway: BookmarksGateway,
                                                 private val bookmarksProvider: BookmarksProvider,
                                                 private val localeContext: LocaleContext,
                                                 internal val editionOpener: EditionsInteractiveOpener,
                                                 private val scope: CoroutineScope) {

    /**
     * Assigned after the flow collectors are launched, so an early emission finds it null and the
     * safe call in updateDeletionUI skips the update.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null
    /**
     * Kept in a field so onConfigurationChanged can re-attach the same instance.
     */
    private var adapter: EditionBookmarksAdapter? = null
    /**
     * Kept in a field so the public load can request a reload after construction.
     */
    private var contentProvider: EditionBookmarksFragmentContentProvider? = null

    init {
        setup()
    }

    private fun setup() {

        binding.apply {

            empty.text = localeContext.getString(R.string.ui_no_bookmarks_message)

            // Deletion coordinator
            val deletionCoordinator = DeletionCoordinator(bookmarksGateway, scope)

            // Adapter
            val adapter = EditionBookmarksAdapter(context, localeContext)
            this@EditionBookmarksController.adapter = adapter

            // Content Provider
            val contentProvider = EditionBookmarksFragmentContentProvider(bookmarksProvider, scope)
            this@EditionBookmarksController.contentProvider = contentProvider

            // Content
            contentProvider.bookmarksFlow.onEach { bookmarks ->
                deletionCoordinator.setAllBookmarks(bookmarks)
                adapter.bookmarks = bookmarks
                // Receives true when at least one bookmark is selected; setAllBookmarks runs
                // first, so the selection is read only after the coordinator has seen the new
                // list.
                updateDeletionUI(deletionCoordinator.selectedBookmarks.isEmpty().not())
                updateView(bookmarks)
            }.launchIn(scope)

            // Select changes
            deletionCoordinator.selectedBookmarksFlow.onEach { selectedBookmarks ->
                adapter.selectedBookmarks = selectedBookmarks
                // Reads the coordinator's own selectedBookmarks rather than the emitted value,
                // matching the check in the content collector.
                updateDeletionUI(deletionCoordinator.selectedBookmarks.isEmpty().not())
            }.launchIn(scope)

            // Delete callback
            deletionCoordinator.deletedBookmarksSharedFlow.onEach {
                // Reloads after a deletion; the new list then flows through the content collector
                // above.
                contentProvider.load()
            }.launchIn(scope)

            // RecyclerView
            val layoutManager = EditionsGridLayoutManager(context)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The adapter decides how many of the grid's current columns each position
                    // takes, so the split can change when spanCount does.
                    return adapter.getSpanSize(position, layoutManager.spanCount)
                }
            }
            layoutManager.orientation = GridLayoutManager.VERTICAL

            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(EditionBookmarksFragmentMarginDecoration(layoutManager))

            adapter.bookmarkTappedFlow.onEach { bookmark ->
                if (deletionCoordinator.isInEditMode) {
                    // In edit mode a tap only changes the selection and never opens an edition.
                    deletionCoordinator.toggleBookmarkSelection(bookmark)
                } else {
                    // UUID.fromString throws IllegalArgumentException if issueUuid is not a valid
                    // UUID string.
                    val issueUUID = UUID.fromString(bookmark.issueUuid)
                    editionOpener.openEditionById(issueUUID, bookmark.pageNumber)
                }
            }.launchIn(scope)

            // Delete items toolbar
            deleteToolbar = DeleteItemsToolbar(
                    mDeleteItemsToolbar.mDeleteItemsToolbar,
                    mDeleteItemsToolbar.mToolbarDeleteItemsEditInactive,
                    mDeleteItemsToolbar.mToolbarDeleteItemsEditActive,
                    localeContext.getString(R.string.ui_delete_bookmarks),
                    object : DeleteItemsToolbar.Listener {

                        override fun onDeleteButton() {
                            deletionCoordinator.deleteSelectedBookmarks()
                        }

                        override fun onItemDeletionModeActivated() {
                            deletionCoordinator.enableEditMode()
                        }

                        override fun onDone() {
                            deletionCoordinator.disableEditMode()
                        }

                        override fun onSelectButton() {}

                        override fun viewContainsItems(): Boolean {
                            // Tells the toolbar whether the list has any items at all.
                            return adapter.itemCount > 0
                        }
                    }).apply {
                // Turns off select-all, which leaves onSelectButton above with nothing to do.
                selectAllEnabled = false
            }

            // Initial load
            contentProvider.load()
        }
    }

    //region UI
    private fun updateDeletionUI(canDelete: Boolean) {
        deleteToolbar?.update(canDelete)
    }

    private fun updateView(bookmarks: List<Bookmark>) {
        binding.apply {
            // Exactly one of the empty message and the list is shown; for an empty list that is
            // the message.
            empty.visibility = if (bookmarks.isEmpty()) View.VISIBLE else View.GONE
            recyclerView.visibility = if (bookmarks.isEmpty()) View.GONE else View.VISIBLE
        }
    }
    //endregion

    //region Lifecycle
    fun load() {
        // Results are not returned here; they arrive through the bookmarksFlow collector set up in
        // setup.
        contentProvider?.load()
    }

    // Re-attaches the adapter while keeping the first visible position
    fun onConfigurationChanged() {
        binding.recyclerView.apply {
            // Captured before the adapter is set again, because that resets the list; it falls
            // back to 0 when the layout manager is not a GridLayoutManager.
            val scrollPosition = (layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
            adapter = this@EditionBookmarksController.adapter
            layoutManager?.scrollToPosition(scrollPosition)
        }
    }
    //endregion
}
