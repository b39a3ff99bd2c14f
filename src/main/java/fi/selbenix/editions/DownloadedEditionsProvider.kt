/*
 * Supplies the downloaded editions as DownloadedEdition values for lookups by id.
 */
package fi.selbenix.editions

interface DownloadedEditionsProvider {
    /**
     * Editions whose download has finished and that are ready to be opened.
     */
    fun downloadedEditions(): List<DownloadedEdition>
}
