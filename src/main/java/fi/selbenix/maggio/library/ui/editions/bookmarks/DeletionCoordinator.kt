/*
 * Keeps a mutable selection set and an edit-mode flag. Each method that changes the selection
 * publishes an immutable snapshot on selectedBookmarksFlow from a coroutine launched in the given
 * scope. Deletion asks the gateway to remove each selected bookmark by issue and page. A bookmark
 * is unselected and emitted as deleted only when its callback reports success. setAllBookmarks
 * must be fed the current list so that stale selections are pruned.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The bookmarks tab's deletion mode: which bookmarks are selected, and their deletion through the
 * bookmarks gateway. Each deleted bookmark is announced on deletedBookmarksSharedFlow.
 */
internal class DeletionCoordinator(
    private val bookmarksGateway: BookmarksGateway,
    private val scope: CoroutineScope,
) {
    var isInEditMode = false
        private set

    val selectedBookmarks: MutableSet<Bookmark> = mutableSetOf()

    /**
     * No replay or buffer is set, so a snapshot emitted while nobody collects is lost.
     */
    private val selectedBookmarksMutableFlow = MutableSharedFlow<Set<Bookmark>>()
    val selectedBookmarksFlow: SharedFlow<Set<Bookmark>> = selectedBookmarksMutableFlow.asSharedFlow()

    private val deletedBookmarksMutableSharedFlow = MutableSharedFlow<Bookmark>()
    val deletedBookmarksSharedFlow: SharedFlow<Bookmark> = deletedBookmarksMutableSharedFlow.asSharedFlow()

    private var allBookmarks: List<Bookmark> = emptyList()

    /**
     * Selected bookmarks that are no longer listed are dropped; an empty list ends the deletion
     * mode.
     */
    fun setAllBookmarks(bookmarks: List<Bookmark>) {
        allBookmarks = bookmarks
        // retainAll reports whether anything was removed, so a snapshot is published only when
        // pruning changed the selection.
        val changed = selectedBookmarks.retainAll(bookmarks.toSet())
        if (bookmarks.isEmpty()) {
            isInEditMode = false
        }
        if (changed) {
            emitSelection()
        }
    }

    fun enableEditMode() = setEditMode(true)

    fun disableEditMode() = setEditMode(false)

    private fun setEditMode(value: Boolean) {
        isInEditMode = value
        selectedBookmarks.clear()
        emitSelection()
    }

    fun toggleBookmarkSelection(bookmark: Bookmark) {
        // remove returns false when the bookmark was not selected, so one call toggles both ways.
        if (!selectedBookmarks.remove(bookmark)) {
            selectedBookmarks.add(bookmark)
        }
        emitSelection()
    }

    fun deleteSelectedBookmarks() {
        // Iterates over a copy, because the success callback removes bookmarks from the set.
        selectedBookmarks.toList().forEach { bookmark ->
            bookmarksGateway.removeBookmark(bookmark.issueUuid, bookmark.pageNumber) { success ->
                if (success) {
                    selectedBookmarks.remove(bookmark)
                    emitSelection()
                    scope.launch { deletedBookmarksMutableSharedFlow.emit(bookmark) }
                }
            }
        }
    }

    private fun emitSelection() {
        // The snapshot is taken now, so a later change to the set cannot alter what the coroutine
        // emits.
        val selection = selectedBookmarks.toSet()
        scope.launch { selectedBookmarksMutableFlow.emit(selection) }
    }
}
