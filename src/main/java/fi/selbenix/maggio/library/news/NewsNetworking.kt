/*
 * Fetches news articles and their assets, trying a short-lived in-memory cache first, then the
 * persistent NewsCache, and only then the network through the injected connection provider.
 * Downloaded article bytes pass through the optional feed transformer, are parsed into a
 * NewsArticleFeedArticle, and are kept in memory under publisher id plus content hash.
 * articleFeedArticle wraps the blocking fetchArticle in a Single that concurrent callers share per
 * article URL until it emits. fetchArticleHtml and fetchArticleAsset use the same lookup order
 * through fetchArticleContent and turn the article into a result carrying a byte stream and a
 * content type.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.SystemClock
import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.NewsArticleHttpServerKt.mimeType
import fi.selbenix.maggio.library.news.NewsNetworkingKt.download
import fi.selbenix.maggio.library.news.NewsNetworkingKt.parseArticleFields
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.chromium.net.CronetEngine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class NewsNetworking(
    private val connectionProvider: NewsNetworkingConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseURL: URL,
    private val newsCache: NewsCache,
    private val scaledUrlProvider: (String) -> String,
) {

    /**
     * Used by mimeType to map a file extension to a content type for asset responses.
     */
    private val mimeTypeMap = MimeTypeMap.getSingleton()
    /**
     * Guarded by articleCacheLock: cache stores into it, and findCached evicts from it and reads
     * it.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()
    /**
     * Keyed by the full article URL, including the content_hash query, so two hashes of one
     * publisher id get separate Singles.
     */
    private val singleCache = mutableMapOf<String, Single<NewsNetworkingArticleData>>()
    private val singleCacheLock = ReentrantLock()

    /**
     * The timestamp is uptime, not wall-clock time, which matches the uptime that findCached
     * passes for eviction.
     */
    private fun cache(data: NewsNetworkingArticleData, contentHash: String) {
        articleCacheLock.withLock {
            val key = ArticleCache.CacheKey(data.article.publisherId, contentHash)
            val article = ArticleCache.CachedArticle(SystemClock.uptimeMillis(), data)
            articleCache.store(key, article)

            // Runs after every store, so the cache is asked to trim to 100 entries on each insert
            // rather than on some separate schedule.
            articleCache.limitSize(100)
        }
    }

    private fun connectionFromArticle(publisherId: String, contentHash: String?): HttpURLConnection {
        val url = URL(urlForArticle(publisherId, contentHash))
        return connectionFromUrl(url)
    }

    private fun connectionFromUrl(url: URL): HttpURLConnection {
        val connection = connectionProvider.openConnection(url) as HttpURLConnection
        // connect() runs right away, so connection errors are thrown here and land in the callers'
        // catch blocks.
        connection.useCaches = true

        connection.connect()
        return connection
    }

    /**
     * The whole body is buffered in memory before parsing; the untransformed bytes travel with the
     * parsed article.
     */
    @Throws(Exception::class)
    private fun downloadArticle(inputStream: InputStream): NewsNetworkingArticleData {
        val outputStream = ByteArrayOutputStream()
        download(inputStream, outputStream)

        val data = outputStream.toByteArray()
        return parseArticle(data = data)
    }

    /**
     * Lookup order is memory cache, then persistent cache, then network; extractor turns whichever
     * article is found into the final result.
     */
    private fun fetchArticleContent(
        publisherId: String,
        contentHash: String?,
        extractor: (NewsNetworkingArticleData) -> NewsNetworkingResult,
    ): NewsNetworkingResult {
        val fetchedArticle = findCached(publisherId, contentHash)
        if (fetchedArticle != null) {
            return extractor(fetchedArticle)
        }

        // Fall back to the persistent cache before going to the network.
        val cachedData = runBlockingWithOuterScope {
            try {
                newsCache.readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { cache ->
                    parseArticle(data = cache.data)
                }
            } catch (ignore: Throwable) {
                null
            }
        }
        if (cachedData != null) {
            return extractor(cachedData)
        }

        return try {
            val connection = connectionFromArticle(publisherId, contentHash)
            val responseCode = connection.responseCode
            // Every status of 300 or more is reported the same way, e.g. a 304 or a 404 becomes
            // HttpError(304) or HttpError(404).
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val inputStream = connection.inputStream
                val data = downloadArticle(inputStream)
                // The memory cache key needs a hash, so articles fetched without one are not kept
                // in memory and go back to the persistent cache or the network each time.
                if (contentHash != null) {
                    cache(data, contentHash = contentHash)
                }
                extractor(data)
            }
        } catch (error: Exception) {
            Log.error(error)
            NewsNetworkingResult.DownloadError(error)
        }
    }

    /**
     * Eviction runs before every lookup, so an entry older than the 10_000 ms passed below is not
     * returned, even if limitSize kept it.
     */
    private fun findCached(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        if (contentHash == null) {
            return null
        }

        return articleCacheLock.withLock {
            articleCache.removeArticlesOlderThan(
                10_000L,
                SystemClock.uptimeMillis(),
            )

            articleCache.article(ArticleCache.CacheKey(publisherId, contentHash))?.article
        }
    }

    @Throws(Exception::class)
    private fun parseArticle(data: ByteArray): NewsNetworkingArticleData {
        // Bytes are decoded as UTF-8; when the transformer is absent or returns null, the original
        // text is parsed unchanged.
        var transformedArticle = data.toString(Charsets.UTF_8)
        feedTransformer?.transformArticle(transformedArticle)?.also { newValue ->
            transformedArticle = newValue
        }

        val article = NewsFeedParser.singleArticleGson()
            .fromJson(transformedArticle, NewsArticleFeedArticle::class.java)
        // rawValues is parsed from the same transformed text as the Gson model, while
        // NewsNetworkingArticleData keeps the original bytes.
        article.rawValues = parseArticleFields(transformedArticle)

        return NewsNetworkingArticleData(article, data)
    }

    /**
     * With publisherId "p1" and hash "h" this yields <base>/p1?content_hash=h; appendEncodedPath
     * adds publisherId without percent-encoding it.
     */
    private fun urlForArticle(publisherId: String, contentHash: String?): String {
        val builder = Uri.parse(remoteArticlesDownloadBaseURL.toString()).buildUpon()
        builder.appendEncodedPath(publisherId)
        contentHash?.also { hash ->
            builder.appendQueryParameter("content_hash", hash)
        }
        return builder.build().toString()
    }

    fun articleFeedArticle(sectionFeedArticle: NewsArticle): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(
            publisherId = sectionFeedArticle.publisherId,
            contentHash = sectionFeedArticle.contentHash,
        )
    }

    /**
     * Follows the same order as fetchArticleContent, but every failure (HTTP status of 300 or
     * more, exception, no article) collapses to null.
     */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        val foundCachedData = findCached(publisherId, contentHash)
        if (foundCachedData != null) {
            return foundCachedData
        }

        val cachedData = runBlockingWithOuterScope {
            try {
                newsCache.readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { cache ->
                    parseArticle(data = cache.data)
                }
            } catch (ignore: Throwable) {
                null
            }
        }
        if (cachedData != null) {
            return cachedData
        }

        return try {
            val connection = connectionFromArticle(publisherId, contentHash)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                null
            } else {
                val inputStream = connection.inputStream
                val data = downloadArticle(inputStream)
                if (contentHash != null) {
                    cache(data, contentHash)
                }

                data
            }
        } catch (error: Exception) {
            Log.error(error)
            null
        }
    }

    fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { fetchedArticle ->
            fetchArticleAsset(fetchedArticle.article, path = path)
        }
    }

    /**
     * The content type comes from the URL string itself.
     */
    fun fetchAsset(url: String): NewsNetworkingResult {
        return fetchAsset(URL(url), mimeType(url, mimeTypeMap))
    }

    /**
     * A persistent-cache hit is served straight from memory; a network download is buffered but is
     * not written back to newsCache or to the article cache.
     */
    private fun fetchAsset(url: URL, contentType: String): NewsNetworkingResult {
        val asset = runBlockingWithOuterScope {
            try {
                newsCache.asset(url)
            } catch (ignore: Throwable) {
                null
            }
        }
        if (asset != null) {
            return NewsNetworkingResult.Ok(ByteArrayInputStream(asset.data), contentType)
        }

        return try {
            val connection = connectionFromUrl(url)
            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val outputStream = ByteArrayOutputStream()
                val inputStream = connection.inputStream
                download(inputStream, outputStream)
                NewsNetworkingResult.Ok(ByteArrayInputStream(outputStream.toByteArray()), contentType)
            }
        } catch (error: Exception) {
            Log.error(error)
            NewsNetworkingResult.DownloadError(error)
        }
    }

    /**
     * Yields ContentError when the parsed article carries no HTML document.
     */
    fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { fetchedArticle ->
            fetchedArticle.article.contentHTMLDocument?.let { html ->
                NewsNetworkingResult.Ok(
                    ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)),
                    "text/html",
                )
            } ?: NewsNetworkingResult.ContentError
        }
    }

    fun articleFeedArticle(articleId: NewsArticleIdentification): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(
            publisherId = articleId.publisherId,
            contentHash = articleId.contentHash,
        )
    }

    /**
     * Looks for path among the article's assets by localName first, and only if none matches,
     * among all photo gallery items.
     */
    fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult {
        return try {
            val assetObject = article.assets?.firstOrNull { it.localName == path }
            if (assetObject != null) {
                val url = URL(assetObject.url)
                fetchAsset(url, mimeType(path, mimeTypeMap))
            } else {
                val photoObject = article.photoGalleries?.flatten()?.firstOrNull { it.localName == path }
                if (photoObject != null) {
                    // Photos marked canScale are fetched from the URL returned by
                    // scaledUrlProvider instead of their own URL.
                    val url = if (photoObject.canScale) {
                        URL(scaledUrlProvider(photoObject.url))
                    } else {
                        URL(photoObject.url)
                    }
                    // The content type comes from the local path, not from the remote URL, which
                    // may lack an extension.
                    fetchAsset(url, mimeType(path, mimeTypeMap))
                } else {
                    NewsNetworkingResult.ContentError
                }
            }
        } catch (error: Exception) {
            Log.error(error)
            NewsNetworkingResult.DownloadError(error)
        }
    }

    /**
     * The lock makes lookup and insertion atomic, so two callers cannot each create a Single for
     * the same URL.
     */
    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> {
        singleCacheLock.withLock {
            // Concurrent requests for the same article share one Single until it completes.
            val url = urlForArticle(publisherId, contentHash)
            val existing = singleCache[url]
            if (existing != null) {
                return existing
            }

            val single = Singles.fromClosure<NewsNetworkingArticleData> { fulfill, reject ->
                val fetchedArticle = fetchArticle(publisherId, contentHash)
                if (fetchedArticle != null) {
                    fulfill(fetchedArticle)
                } else {
                    reject(Exception("Article $publisherId/$contentHash not found at $url"))
                }
            }
                .doOnEvent { _, _ ->
                    singleCacheLock.withLock {
                        singleCache.remove(url)
                    }
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(UiScheduler.scheduler)

            singleCache[url] = single
            return single
        }
    }

    /**
     * Supplies Cronet's URLConnection, which connectionFromUrl casts to HttpURLConnection.
     */
    class CronetConnectionProvider(private val cronetEngine: CronetEngine) : NewsNetworkingConnectionProvider {
        override fun openConnection(url: URL): URLConnection {
            return cronetEngine.openConnection(url)
        }
    }
}
