/*
 * Fetches an edition's download information as a single-value Rx result, which IssueDownloader
 * blocks on with forceRefresh false.
 */
package fi.selbenix.editions.internal.entitlements

import io.reactivex.Single

interface EditionsDownloadInfoProvider {
    /**
     * The download information of the edition with the given guid, fetched with the user's token.
     * Fails with a DownloadInfoException.
     */
    fun downloadInfo(guid: String, forceRefresh: Boolean): Single<DownloadInfo>
}
