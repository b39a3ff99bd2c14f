/*
 * Builds the click handler for the books top bar, with each ButtonClick case mapped to one action.
 * With no book library controller, the downloads button does nothing.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import fi.selbenix.booklibraryui.ActionBarProvider.ButtonClick

/**
 * What the books top bar's buttons do: back goes back through the activity (the library takes it
 * first, see LibraryActivity.onBackPressed), the downloads button opens the library's offline
 * books.
 */
internal fun handleButtonClick(activity: Activity): (ButtonClick) -> Unit = { buttonClick ->
    when (buttonClick) {
        ButtonClick.Back -> activity.onBackPressed()
        ButtonClick.BookActions -> BooksGateway.bookLibraryController()?.showOfflineBooks()
    }
}
