/*
 * Downloads an asset pack from a manifest URL into the app's files folder, checks it, and
 * publishes it to AssetPackHolder and the paywall HTML provider. OldAssetPackCleaner removes other
 * packs only after a pack is accepted, so a failed or empty download leaves earlier packs on disk.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import java.io.File

class AssetPackDownloader {
    internal val oldAssetPackCleaner = OldAssetPackCleaner()

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context): File {
            return File(context.filesDir, "MaggioAssets")
        }
    }

    internal fun sanityCheckAssetPack(url: String, assetPack: AssetPack): Boolean {
        val exists = assetPack.assetsDirFile.exists()
        // listFiles gives null when the path is not a readable directory, which becomes -1, so the
        // pack passes only if the folder exists and holds at least one file.
        val fileCount = assetPack.assetsDirFile.listFiles()?.size ?: -1
        val error: Boolean = !exists || fileCount < 1
        if (error) {
            RichieErrorReporting.sendErrorReport("Invalid asset pack received", "Extra info", mapOf(
                "URL" to url,
                "Asset pack dir" to assetPack.assetsDir,
                "Directory exists" to exists,
                "Files in directory" to fileCount,
            ))
        }

        return !error
    }

    fun downloadAssetPack(context: Context, url: String?, completion: (Boolean) -> Unit) {
        // A missing or blank URL counts as success with an empty pack, so callers still get their
        // completion.
        if (url.isNullOrBlank()) {
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            completion(true)
            return
        }

        Provider.fetch.get {
            val resourcesDir = AssetPackDownloader.assetPackRootFolder(context)

            AssetPackRequest(manifestUrl = url,
                             baseDir = resourcesDir.absolutePath,
                             fetch = it,
                             displayDpiScale = Helpers.getDisplayDpiScale(context),
                             drawableTargetDensity = context.resources.displayMetrics).requestAssetPack { pack, success ->
                val receivedAssets = if (success && pack != null) {
                    // A pack that fails the check is neither published nor followed by cleanup,
                    // and completion gets false.
                    sanityCheckAssetPack(url, pack).also {
                        if (it) {
                            AssetPackHolder.injectAssetPack(pack)
                            AssetPackHtmlProvider.INSTANCE.updateAssetPack(pack)
                        }
                    }
                } else {
                    // On failure or without a pack, the request's own success flag passes through
                    // unchanged.
                    success
                }

                if (receivedAssets) {
                    oldAssetPackCleaner.cleanOtherAssetPacks(pack)
                }

                completion(receivedAssets)
            }
        }
    }
}
