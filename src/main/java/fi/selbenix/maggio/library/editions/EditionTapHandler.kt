package fi.selbenix.maggio.library.editions

import android.app.Application
import android.widget.Toast
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.R

/**
 * A tap on an edition opens it when it is downloaded, stops its download when one is running, and
 * starts one otherwise.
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
            downloadedEditionsProvider.downloadedEditions().any { it.id == edition.id } ->
                editionPresenter.openEdition(edition) { error ->
                    if (error != null) {
                        Toast.makeText(application, application.getString(R.string.ui_error_generic_issue_open_error, error.name), Toast.LENGTH_LONG).show()
                    }
                }
            else -> downloadCoordinator.download(edition)
        }
    }
}
