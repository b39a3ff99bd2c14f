package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

/**
 * The state of one edition's download. progress runs from 0 to 1; error is set when the state is
 * FAILED. cancelCallback stops the download.
 */
data class EditionDownloadInformation(
    val edition: Edition,
    val state: EditionDownloadState,
    val progress: Float,
    val error: Throwable?,
    val cancelCallback: () -> Unit,
)
