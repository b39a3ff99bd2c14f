/*
 * Turns the provider's callback-based load into a SharedFlow. Each load call asks the provider and
 * emits its answer from the given scope. The flow has no replay, so only collectors already
 * subscribed receive a list.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EditionBookmarksFragmentContentProvider(
    private val bookmarksProvider: BookmarksProvider,
    private val scope: CoroutineScope,
) {

    private val bookmarksMutableSharedFlow = MutableSharedFlow<List<Bookmark>>()
    val bookmarksFlow: SharedFlow<List<Bookmark>> = bookmarksMutableSharedFlow.asSharedFlow()

    fun load() {
        bookmarksProvider.load { bookmarkItems ->
            scope.launch {
                // A null answer becomes an empty list, so collectors always get a list.
                bookmarksMutableSharedFlow.emit(bookmarkItems ?: emptyList())
            }
        }
    }

}
