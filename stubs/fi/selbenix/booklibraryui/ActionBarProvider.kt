/*
 * Stand-in for the maker's book library UI (fi.selbenix.booklibraryui), which no registry serves:
 * the hook through which the app draws the library's top bar.
 */
package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import io.reactivex.Single

interface ActionBarProvider {
    /**
     * Called each time the library shows a view: offlineBooksContainerView is the id of the view
     * shown (R.id.booklibraryui_navigation_featured for the featured list), or null for a book's
     * page; selectedTab names the tab, when one is selected. The app puts its bar into
     * actionBarView and hands back the miniplayer it placed there.
     */
    fun actionBar(
        offlineBooksContainerView: Int?,
        selectedTab: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>?

    class ExtraContents(val miniplayer: BooklibraryuiMiniplayerBinding)

    sealed class ButtonClick {
        /** The bar's downloads button: the library's offline books. */
        object BookActions : ButtonClick()

        object Back : ButtonClick()

        fun isBookButtonClick(): Boolean = this == BookActions || this == Back
    }
}
