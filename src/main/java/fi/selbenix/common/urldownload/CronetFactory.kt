/*
 * Each create call builds a new engine from the given options. Only the cache setting depends on
 * the file system, and when it fails the engine is built anyway.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import org.chromium.net.CronetEngine
import java.io.File

/**
 * Builds the Cronet engines of the app: HTTP/2 and QUIC on, with a disk cache when one is given.
 */
object CronetFactory {

    /**
     * maxBytes is handed to enableHttpCache as the size limit of the disk cache.
     */
    data class CacheConfig(val dir: File, val maxBytes: Long)

    /**
     * @param certificatePinning false lets locally installed trust anchors (e.g. a debugging
     * proxy) bypass public key pinning
     */
    fun create(context: Context, certificatePinning: Boolean, cacheConfig: CacheConfig?): CronetEngine {
        val builder = CronetEngine.Builder(context)
            .enableHttp2(true)
            .enableQuic(true)
            .enablePublicKeyPinningBypassForLocalTrustAnchors(!certificatePinning)
        if (cacheConfig != null) {
            // mkdirs also makes missing parent folders. If the folder cannot be made, the engine
            // is built without the HTTP disk cache.
            if (cacheConfig.dir.exists() || cacheConfig.dir.mkdirs()) {
                builder.setStoragePath(cacheConfig.dir.absolutePath)
                    .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.maxBytes)
            } else {
                Log.warn("Could not create the cache folder ${cacheConfig.dir}")
            }
        }
        return builder.build()
    }
}
