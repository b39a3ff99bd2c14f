/*
 * Lets Picasso fetch images over Cronet's HttpURLConnection. load copies the OkHttp request's
 * method and headers onto a Cronet connection, reads the whole body into memory, and wraps the
 * status, headers and bytes back into an OkHttp Response. The connection is disconnected in
 * finally, only after the body has been read. The companion builds a Picasso on the application
 * context, either with a new engine that caches on disk or over an engine it is given.
 */
package fi.selbenix.common

import android.content.Context
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.chromium.net.CronetEngine
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Picasso's downloader over a Cronet engine. Picasso calls it on its own threads, so each load
 * blocks until the whole image is read. Without a connection it fails at once, so that Picasso
 * falls back to its memory cache or the error image instead of waiting.
 */
class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider,
) : Downloader {

    override fun load(request: Request): Response {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            throw IOException("No internet connection: ${request.url()}")
        }
        // The cast assumes an http or https URL, for which Cronet returns an HttpURLConnection.
        val connection = cronetEngine.openConnection(URL(request.url().toString())) as HttpURLConnection
        try {
            connection.requestMethod = request.method()
            val headers = request.headers()
            for (i in 0 until headers.size()) {
                // addRequestProperty keeps a repeated header name as separate values instead of
                // replacing it.
                connection.addRequestProperty(headers.name(i), headers.value(i))
            }
            // Sends the request and waits for the status; an error status does not throw here.
            val code = connection.responseCode
            // For 4xx and 5xx statuses inputStream would throw, so the body is read from
            // errorStream; a null stream gives an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            val responseHeaders = Headers.Builder()
            connection.headerFields.forEach { (name, values) ->
                if (name != null) values.forEach { responseHeaders.add(name, it) }
            }
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(connection.responseMessage ?: "")
                .headers(responseHeaders.build())
                .body(ResponseBody.create(connection.contentType?.let { MediaType.parse(it) }, bytes))
                .build()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Does nothing, so the engine is never shut down here.
     */
    override fun shutdown() {
    }

    companion object {
        /**
         * Caps the disk cache at 100 MiB.
         */
        private const val CACHE_BYTES = 100L * 1024 * 1024

        /** Picasso with an engine of its own, caching images on disk in the app's cache folder. */
        @JvmStatic
        fun create(context: Context, networkStateProvider: NetworkStateProvider): Picasso {
            // Each call builds a new engine, whose cache is the picasso-cache folder under the
            // app's cache folder.
            val engine = CronetFactory.create(
                context,
                false,
                CronetFactory.CacheConfig(File(context.cacheDir, "picasso-cache"), CACHE_BYTES),
            )
            return create(networkStateProvider, engine)
        }

        /** Picasso over the given engine. */
        @JvmStatic
        fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine): Picasso =
            Picasso.Builder(networkStateProvider.context.applicationContext)
                .downloader(PicassoCronetDownloader(cronetEngine, networkStateProvider))
                .build()
    }
}
