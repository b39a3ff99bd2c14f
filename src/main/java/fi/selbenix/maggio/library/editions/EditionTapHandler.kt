/*
 * Checks a tap in a fixed order, starting with a running download. Tapping during a download
 * therefore cancels it, even if an older copy is already downloaded. Otherwise a downloaded
 * edition opens through the presenter. Any other edition starts a download, then a main-scope
 * coroutine waits for the coordinator's flow to show a non-running state for it and opens it only
 * if it is downloaded by then. Open errors show a long toast naming the error.
 */
package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A tap on an edition opens it when it is downloaded, stops its download when one is running, and
 * starts one otherwise; the edition opens once that download has completed.
 */
class EditionTapHandler(
    private val application: Application,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {
    fun handleTap(edition: Edition) {
        when {
            downloadCoordinator.isDownloading(edition.id) -> downloadCoordinator.cancel(edition.id)
            isDownloaded(edition) -> open(edition)
            else -> {
                downloadCoordinator.download(edition)
                // The coroutine ends after the first matching state, so each tap that starts a
                // download leaves at most one waiter.
                Scopes.main.launch {
                    // Any state but a running one ends the download (none: it ended and another
                    // download's state was published since); a cancelled or failed one left nothing.
                    downloadCoordinator.activeDownloadsFlow.first { downloads ->
                        downloads[edition.id]?.state.let { it != EditionDownloadState.DOWNLOADING && it != EditionDownloadState.PREPARING_FOR_PRESENTATION }
                    }
                    if (isDownloaded(edition)) open(edition)
                }
            }
        }
    }

    private fun isDownloaded(edition: Edition) = downloadedEditionsProvider.downloadedEditions().any { it.id == edition.id }

    private fun open(edition: Edition) {
        // Only a non-null error is shown; success needs no feedback here.
        editionPresenter.openEdition(edition) { error ->
            if (error != null) {
                Toast.makeText(application, application.getString(R.string.ui_error_generic_issue_open_error, error.name), Toast.LENGTH_LONG).show()
            }
        }
    }
}
