/*
 * A local NanoHTTPD-based server for news article web views. It serves files from an app assets
 * directory, serves an MRAID script with an injection context appended, and proxies article HTML
 * and article assets through NewsNetworking. NewsArticleHttpServerImplementation is built with
 * this object and the port, and calls handleRequest for each session; start and stop control its
 * lifetime. Requests are routed by their leading path components. Local files are streamed through
 * a file-waiting stream on the given executors, while MRAID bodies are written into a
 * BlockingFileInputStream once the appended script text is ready.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.IStatus
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleHttpServerKt.mimeType
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * The assetsDir and mraidFileProvider lambdas are invoked on each request, so the directory or
 * MRAID file can change between requests.
 */
class NewsArticleHttpServer(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    port: Int = AUTO
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {
    companion object {
        /**
         * Passing port 0 lets the socket bind any free port; read listeningPort after start to
         * learn which one was bound.
         */
        const val AUTO = 0
        /**
         * encode turns a publisher id or content hash containing slashes into a single URL
         * component, for example "a/b" into "a---forward-slash---b"; handleRequest applies decode
         * to restore it.
         */
        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        fun encode(component: String) = component.replace("/", FORWARD_SLASH_REPLACEMENT)
        fun decode(component: String) = component.replace(FORWARD_SLASH_REPLACEMENT, "/")
    }

    private val mimeTypeMap = MimeTypeMap.getSingleton()
    private val server = NewsArticleHttpServerImplementation(this, port)
    /**
     * This is read once at construction. When it is null, the article and asset routes answer with
     * bad-request responses, and getFullArticle returns null.
     */
    private val newsNetworking: NewsNetworking? = Provider.newsNetworking.value
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private fun mimeTypeForFile(path: String): String = mimeType(path, mimeTypeMap)

    /**
     * Resolves relativePath under the assets directory and returns the file only if its canonical
     * path is the base itself or lies inside it. With base /data/assets, "../x" canonicalises to
     * /data/x and yields null. An IOException from canonicalisation also yields null, which
     * callers turn into a 404.
     */
    private fun assetFile(relativePath: String): File? {
        val base = assetsDir() ?: ""
        return try {
            val basePath = File(base, "").canonicalPath
            val file = File(base, relativePath)
            val filePath = file.canonicalPath
            // The trailing separator keeps a sibling such as /data/assets2 from matching the base
            // /data/assets by plain prefix.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            if (filePath == basePath || filePath.startsWith(prefix)) file else null
        } catch (e: IOException) {
            null
        }
    }

    private fun badRequestResponse() = htmlResponse(Response.Status.BAD_REQUEST)
    private fun internalErrorResponse() = htmlResponse(Response.Status.INTERNAL_ERROR)
    private fun notFoundResponse() = htmlResponse(Response.Status.NOT_FOUND)

    private fun htmlResponse(status: IStatus, html: String = ""): Response =
        NanoHTTPD.newFixedLengthResponse(status, "text/html", html)

    /**
     * These three variants log the real failure but answer 200 with the localized error page. They
     * are used only for the article HTML route.
     */
    private fun okBadRequestResponse(): Response {
        Log.error("Error serving article: ${Response.Status.BAD_REQUEST.description}")
        return htmlResponse(Response.Status.OK, makeErrorHTML())
    }

    private fun okNotFoundResponse(): Response {
        Log.error("Error serving article: ${Response.Status.NOT_FOUND.description}")
        return htmlResponse(Response.Status.OK, makeErrorHTML())
    }

    private fun okInternalErrorResponse(): Response {
        Log.error("Error serving article: ${Response.Status.INTERNAL_ERROR.description}")
        return htmlResponse(Response.Status.OK, makeErrorHTML())
    }

    /**
     * The message is fetched from localeContext on each call, so it follows the current locale.
     */
    private fun makeErrorHTML(): String {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """
    }

    val listeningPort: Int
        get() = server.listeningPort

    fun start() {
        // NanoHTTPD's start(timeout, daemon) gives a 5000 ms socket read timeout and a non-daemon
        // listener thread.
        server.start(5000, false)
        Log.debug("NewsArticleHttpServer: Starting at port ${listeningPort}")
    }

    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port ${listeningPort}")
    }

    override fun handleRequest(session: IHTTPSession): Response {
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")
        var injectionContext: String?
        var file: File
        // Top-level /app-assets/ requests strip the prefix and must resolve inside the assets
        // directory and exist, otherwise they get 404.
        if (session.uri.startsWith("/app-assets/")) {
            file = assetFile(session.uri.removePrefix("/app-assets/")) ?: return notFoundResponse()
            if (!file.exists()) {
                return notFoundResponse()
            }
        } else {
            // Paths are /global/<path> or /<publisherId>/[injectionContext-<context>/]<contentHash or _>/<path>
            val components = session.uri.split("/").toMutableList()
            // Splitting keeps an empty first element for the leading slash.
            // "/pub/injectionContext-c/h/img/a.png" gives ["", "pub", "injectionContext-c", "h",
            // "img", "a.png"], and "/pub" gives only two elements, so it gets 400.
            if (components.count() < 3) {
                return badRequestResponse()
            } else {
                val potentialInjectionContext = components[2]
                // The optional injection context segment is removed from the list, so later
                // indexes see the same layout with or without it.
                injectionContext = if (potentialInjectionContext.startsWith("injectionContext-")) {
                    components.removeAt(2)
                    potentialInjectionContext.substringAfter("injectionContext-")
                } else null
                if (components[1] == "global") {
                    // For "/global/app-assets/js/x.js" this is "app-assets/js/x.js". The sublist
                    // from index 3 drops "app-assets", so "js/x.js" is resolved.
                    val globalPathString = components.subList(2, components.count()).joinToString("/")
                    if (globalPathString == "app-assets/mraid.js") {
                        // A missing MRAID file gives 500. The global form appends no article data.
                        return handleMraid(mraidFileProvider()?.absoluteFile ?: return internalErrorResponse(), injectionContext)
                    } else if (globalPathString.startsWith("app-assets/")) {
                        file = assetFile(components.subList(3, components.count()).joinToString("/"))
                            ?: return notFoundResponse()
                        if (!file.exists()) {
                            return notFoundResponse()
                        }
                    } else {
                        return notFoundResponse()
                    }
                } else {
                    val publisherId = decode(components[1])
                    // An underscore stands for "no content hash" and is passed on as null.
                    val contentHash: String? = if (components[2] == "_") null else decode(components[2])
                    val pathString = components.subList(3, components.count()).joinToString("/")
                    if (pathString == "mraid.js" || pathString == "app-assets/mraid.js") {
                        return handleMraid(mraidFileProvider()?.absoluteFile ?: return internalErrorResponse(),
                                           publisherId, contentHash, injectionContext)
                    } else if (pathString.isEmpty()) {
                        return when (val result = newsNetworking?.fetchArticleHtml(publisherId, contentHash)
                                ?: return okBadRequestResponse()) {
                            is NewsNetworkingResult.Ok ->
                                NanoHTTPD.newChunkedResponse(Response.Status.OK, result.mimeType, result.content)
                            is NewsNetworkingResult.ContentError -> okInternalErrorResponse()
                            is NewsNetworkingResult.DownloadError -> okInternalErrorResponse()
                            is NewsNetworkingResult.HttpError -> okNotFoundResponse()
                        }
                    } else if (pathString.startsWith("app-assets/")) {
                        // The sublist from index 4 drops "app-assets" after the publisher id and
                        // hash.
                        file = assetFile(components.subList(4, components.count()).joinToString("/"))
                            ?: return notFoundResponse()
                        if (!file.exists()) {
                            return notFoundResponse()
                        }
                    } else {
                        // Any other path is fetched as an article asset. Unlike the HTML route,
                        // failures here return genuine 500 or 404 statuses.
                        return when (val result = newsNetworking?.fetchArticleAsset(publisherId, contentHash, pathString)
                                ?: return badRequestResponse()) {
                            is NewsNetworkingResult.Ok ->
                                NanoHTTPD.newChunkedResponse(Response.Status.OK, result.mimeType, result.content)
                            is NewsNetworkingResult.ContentError -> internalErrorResponse()
                            is NewsNetworkingResult.DownloadError -> internalErrorResponse()
                            is NewsNetworkingResult.HttpError -> notFoundResponse()
                        }
                    }
                }
            }
        }
        // All three local-file branches reach this point. The MIME type comes from the request
        // URI, not from the resolved file path.
        val mimeType = mimeTypeForFile(session.uri)
        return NanoHTTPD.newChunkedResponse(Response.Status.OK, mimeType, NewsLocalFileResponse.Factory
            .createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor))
    }

    /**
     * Loads the script synchronously; if it cannot be read, the result is 404 with no body. The
     * chunked response is returned at once, and addMraidToStream fills its stream when the
     * injection context is emitted.
     */
    private fun handleMraid(file: File, injectionContext: String?): Response {
        val mraidJS = Helpers.loadStringFromDisk(file)
            ?: return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)
        val inputStream = BlockingFileInputStream()
        addMraidToStream(mraidJS, inputStream, injectionContext)
        return NanoHTTPD.newChunkedResponse(Response.Status.OK, "application/javascript", inputStream)
    }

    /**
     * On error the stream receives an empty byte array, so the body is empty and does not even
     * contain the bare script. On success the body is the script followed by the generated
     * context.
     */
    private fun addMraidToStream(mraidJS: String, inputStream: BlockingFileInputStream, injectionContext: String?) {
        generateMraidInjectionContext(injectionContext)
            .subscribeBy(
                onError = {
                    Log.warn("Error creating Mraid injection context: $it")

                    inputStream.bytesAreInMemory(ByteArray(0))
                },
                onSuccess = {
                    val totalAdMraid = """
                        $mraidJS
                        
                        ${it}
                    """

                    inputStream.bytesAreInMemory(totalAdMraid.toByteArray())
                }
            )
    }

    /**
     * Unlike the other overload, this one waits for the article feed entry before building the
     * body. A missing NewsNetworking gives 400.
     */
    private fun handleMraid(file: File, publisherId: String, contentHash: String?, injectionContext: String?): Response {
        val newsNetworking = newsNetworking ?: return badRequestResponse()
        val mraidJS = Helpers.loadStringFromDisk(file)
            ?: return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        // Blocks the request thread until the article has been fetched or failed
        val latch = CountDownLatch(1)

        var article: NewsArticleFeedArticle? = null
        // Both callbacks count the latch down, so the await below returns after either outcome.
        newsNetworking.articleFeedArticle(publisherId, contentHash)
            .map { it.article }
            .subscribeBy(
                onError = {
                    Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $it")
                    latch.countDown()
                },
                onSuccess = {
                    article = it
                    latch.countDown()
                }
            )

        latch.await()

        // When the fetch failed, article is still null and the response is 404.
        val requiredArticle = article
            ?: return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)
        val inputStream = BlockingFileInputStream()
        addMraidToStream(mraidJS, inputStream, requiredArticle, injectionContext)
        return NanoHTTPD.newChunkedResponse(Response.Status.OK, "application/javascript", inputStream)
    }

    /**
     * Builds the injection context directly from the article, so the bytes are in the stream
     * before the response is returned.
     */
    private fun addMraidToStream(mraidJS: String, inputStream: BlockingFileInputStream, article: NewsArticleFeedArticle, injectionContext: String?) {
        val totalAdMraid = """
            $mraidJS
            
            ${generateMraidInjectionContext(article, injectionContext)}
        """

        inputStream.bytesAreInMemory(totalAdMraid.toByteArray())
    }

    /**
     * Performs a blocking fetchArticle call. It yields null when NewsNetworking is absent or the
     * fetch returns null.
     */
    override fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle? {
        val newsNetworking = newsNetworking ?: return null
        return newsNetworking.fetchArticle(publisherId, contentHash)?.article
    }
}
