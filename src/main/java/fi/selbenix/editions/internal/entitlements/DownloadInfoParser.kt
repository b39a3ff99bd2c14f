/*
 * Turns a JSON entitlement response into a DownloadInfo and reports one of three results: Ok when
 * every required value is valid, InvalidEntitlement when the JSON parses but a required value is
 * missing or out of range, and ParsingFailed when anything throws.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString

import java.net.URL

import org.json.JSONObject

internal object DownloadInfoParser {

    sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        object InvalidEntitlement : Result()
        object ParsingFailed : Result()
    }

    fun parse(json: String): Result {
        return try {
            val o = JSONObject(json)
            val archiveUrlStr = o.nonEmptyString(Keys.ARCHIVE_URL)
            val metadataUrlStr = o.nonEmptyString(Keys.METADATA_URL)
            val variantName = o.nonEmptyString(Keys.VARIANT_NAME)
            // optInt yields 0 for a missing or non-numeric key, so an absent version fails the >=
            // 1 check below instead of throwing.
            val metadataVersion = o.optInt(Keys.METADATA_VERSION)
            val archiveVersion = o.optInt(Keys.PACKAGE_VERSION)
            val archiveIv = o.nonEmptyString(Keys.IV)
            val decryptKey = o.nonEmptyString(Keys.KEY)
            val dataIv = o.nonEmptyString(Keys.SOURCE_IV)

            // Both URLs and the key are required, plus at least one of the two IVs; for example,
            // iv absent and source_iv present still passes.
            if (archiveUrlStr != null
                && metadataUrlStr != null
                && ((archiveIv != null) || (dataIv != null)) && (decryptKey != null)
                && metadataVersion >= 1 && archiveVersion >= 1
            ) {
                // A malformed URL string throws here and lands in the catch as ParsingFailed, not
                // InvalidEntitlement.
                val archiveUrl = URL(archiveUrlStr)
                val metadataUrl = URL(metadataUrlStr)
                check(decryptKey != null)
                Result.Ok(
                    DownloadInfo(
                        archiveUrl, metadataUrl, variantName,
                        metadataVersion, archiveVersion,
                        archiveIv, decryptKey, dataIv
                    )
                )
            } else {
                Result.InvalidEntitlement
            }
        } catch (e: Exception) {
            Log.error(e)
            Result.ParsingFailed
        }
    }

    private object Keys {
        const val ARCHIVE_URL = "archive_url"
        const val METADATA_URL = "metadata_url"
        const val IV = "iv"
        const val VARIANT_NAME = "variant_name"
        const val METADATA_VERSION = "metadata_version"
        const val PACKAGE_VERSION = "package_version"
        const val KEY = "key"
        const val SOURCE_IV = "source_iv"
    }

}
