/*
 * Holds the values parsed from an entitlement response: archive and metadata URLs, versions, key
 * and IVs.
 */
package fi.selbenix.editions.internal.entitlements

import java.net.URL

data class DownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?,
)
