/*
 * Exposes bookmark taps as a SharedFlow for collectors to subscribe to; emitting is up to the
 * implementer.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import kotlinx.coroutines.flow.SharedFlow

/**
 * A view or adapter whose bookmarks can be tapped.
 */
interface BookmarkTapSource {
    val bookmarkTappedFlow: SharedFlow<Bookmark>
}
