/*
 * Takes a Boolean and runs three follow-ups: a restart-identifier check through AppUtils when an
 * app config is loaded, a news feeds update that finishes through FeedsUpdatedAction, and a
 * colors-and-fonts update when a book library controller exists.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.books.BooksGateway

internal class RemoteDataUpdatesOnForegroundingAction(
    private val app: MaggioStandaloneApp
) : (Boolean) -> Unit {
    override fun invoke(wasUpdated: Boolean) {
        app.userProfile.appConfig?.let { appConfig ->
            AppUtils.restartAppIfIdentifierHasChanged(
                app.application,
                appConfig.forceForegroundRestartIdentifier
            )
        }

        app.newsFeedsUpdater.updateNewsFeeds(FeedsUpdatedAction(app))

        BooksGateway.bookLibraryController()?.updateColorsAndFonts()
    }
}
