/*
 * Downloads an asset pack manifest and its assets into paths derived from the manifest URL under
 * baseDir, then reports an AssetPack or a failure through a stored completion. requestAssetPack
 * saves the completion and moves to the file-system executor. There it prepares the assets
 * directory and asks Fetch to download the manifest, with this object as the download delegate.
 * The delegate success and failure callbacks clear the download and post the result to the
 * callback queue.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download

import java.io.File
import java.util.concurrent.Executor

internal class AssetPackRequest(
        private val manifestUrl: String,
        private val baseDir: String,
        private val fetch: Fetch,
        private val displayDpiScale: Float,
        private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {
    /**
     * Set on the background executor once Fetch starts the download, and cleared to null by either
     * final delegate callback.
     */
    private var download: Download? = null
    /**
     * All completions go through this queue, so the caller never receives them on the executor
     * thread or on the Fetch callback thread.
     */
    private val callbackQueue : RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Only one completion is held, so a second requestAssetPack call before the first finishes
     * makes both downloads report to the newer callback.
     */
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null

    fun requestAssetPack(completion: (AssetPack?, success: Boolean) -> Unit) {
        this.completion = completion
        backgroundExecutor.execute(Runnable {
            // Both paths come from the same URL-derived name: the manifest goes to baseDir/<name>
            // and the assets to the sibling baseDir/<name>-assets, so different manifest URLs get
            // separate files.
            val manifestFilePath = manifestFilePath()
            val assetDirPath = assetsDirPath()
            val assetDir = File(assetDirPath)
            if (!assetDir.exists() && !assetDir.mkdirs()) {
                RichieErrorReporting.sendErrorReport(
                    "Could not create asset pack dir",
                    "Extra info",
                    mapOf(Pair("Asset dir", assetDir))
                )
                callbackQueue.post(Runnable {
                    this.completion?.invoke(
                        null as AssetPack?,
                        false
                    )
                })
            }
            this.download =
                fetch.startDownloadingManifest(
                    manifestUrl,
                    manifestFilePath,
                    assetDirPath,
                    this
                )
        })
    }

    private fun assetsDirPath(): String
        = File(baseDir, "${SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)}-assets").absolutePath

    private fun manifestFilePath(): String {
        val dirPath = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        if (dirPath == null) {
            RichieErrorReporting.sendErrorReport(
                "Could not generate manifest filename",
                "Context",
                mapOf(Pair("URL", manifestUrl))
            )
            return ""
        }
        return File(baseDir, dirPath).absolutePath
    }

    override fun onDownloadFail(download: Download, error: Exception?) {
        this.download = null
        callbackQueue.post { this.completion?.invoke(null, false) }
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null
        // The pack reads from the assets directory path rebuilt from the URL, which is the same
        // directory that was handed to Fetch.
        val pack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
        callbackQueue.post { this.completion?.invoke(pack, true) }
    }

    /**
     * Progress and per-file events are ignored, so only the final outcome reaches the completion.
     */
    override fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
    }

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }
}
