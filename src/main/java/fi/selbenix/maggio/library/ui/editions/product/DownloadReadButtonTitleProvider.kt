/*
 * Picks a localized button title by checking whether the edition's id appears among the downloaded
 * editions. The list is fetched on every call, so the title follows downloads and deletions
 * without any state kept here.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.standalone.R

/**
 * The latest edition's button reads "Read" when the edition is downloaded and "Download" when not.
 */
internal class DownloadReadButtonTitleProvider(
    private val localeContext: LocaleContext,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) {
    fun buttonTitleForProduct(edition: Edition): CharSequence =
        if (downloadedEditionsProvider.downloadedEditions().any { it.id == edition.id }) {
            localeContext.getString(R.string.ui_read_issue_button_title)
        } else {
            localeContext.getString(R.string.ui_download_issue_button_title)
        }
}
