/*
 * Downloads an article's gallery photos and other assets and stores each one in the NewsCache
 * under the article's identification. In cache(), each fetch runs on the network context; for
 * photos only, the image dimensions are then read on the CPU pool before saving. Scalable photos
 * are requested through a scaled URL that fits the maximum screen size, and that scaled URL is
 * also the key the asset is saved under. Failed fetches are skipped without error, and everything
 * runs one URL at a time.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.graphics.BitmapFactory
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import fi.selbenix.maggio.library.news.cache.SingleArticleAssetsSaverKt.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.model.NewsPhoto
import kotlinx.coroutines.withContext
import java.net.URL

class SingleArticleAssetsSaver(
    context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
) {
    /**
     * Computed once when the saver is built and reused for every scaled photo URL.
     */
    private val maxScreenSize: IntSize = maxScreenSizeForNewsCache(context)

    private fun photoUrl(photo: NewsPhoto): String {
        return if (photo.canScale) {
            ScaledImageUrlProvider.scaledImageUrl(photo.url, maxScreenSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT)
        } else {
            photo.url
        }
    }

    fun readImageSize(bs: ByteArray): IntSize? {
        val opt = BitmapFactory.Options()
        // Only the header is parsed, so no pixel memory is allocated just to learn the size.
        opt.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bs, 0, bs.size, opt)
        // BitmapFactory leaves the dimensions at -1 when the bytes cannot be decoded, so a
        // non-image asset yields null here.
        return if (opt.outWidth == -1 || opt.outHeight == -1) {
            null
        } else {
            IntSize(opt.outWidth, opt.outHeight)
        }
    }

    private fun fetchPair(url: String): Pair<ByteArray, String>? {
        val result = newsNetworking.fetchAsset(url)
        return if (result is NewsNetworkingResult.Ok) {
            // The whole response body is read into memory, and use closes the stream afterwards.
            result.content.use { it.readBytes() } to result.mimeType
        } else {
            null
        }
    }

    suspend fun cache(
        article: NewsArticleFeedArticle,
        identification: NewsArticleIdentification,
    ) {
        // Photos with a null localName are not fetched at all.
        article.photoGalleries?.flatten()
            ?.mapNotNull { if (it.localName != null) photoUrl(it) else null }
            ?.forEach { url ->
                withContext(CoroutineContexts.network) { fetchPair(url) }?.let { (bytes, mimeType) ->
                    val size = withContext(CoroutineContexts.cpuPool) { readImageSize(bytes) }
                    newsCache.saveAsset(identification, URL(url), mimeType, size, bytes)
                }
            }

        // Plain assets are not decoded, so they are saved with no size.
        article.assets
            ?.map { it.url }
            ?.forEach { url ->
                withContext(CoroutineContexts.network) { fetchPair(url) }?.let { (bytes, mimeType) ->
                    newsCache.saveAsset(identification, URL(url), mimeType, null, bytes)
                }
            }
    }
}
