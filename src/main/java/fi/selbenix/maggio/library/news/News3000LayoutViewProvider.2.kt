package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okio.buffer

/**
 * Runs [newsCacheBlock] on the cache to get the related cached asset and creates a bitmap from it to be used with the views.
 */
fun newsCacheImage(
    newsCacheSingle: Single<NewsCache>,
    newsCacheBlock: suspend NewsCache.() -> NewsCache.CachedAsset,
): Single<Optional<Bitmap>> {
    // Errors from the cache or the block fall through to the onErrorReturn below, so callers
    // always receive an Optional and never an error.
    return newsCacheSingle.flatMap { newsCache ->
        coroutineSingle(CoroutineScope(Dispatchers.Default)) {
            // Wrapped in Optional so a null asset passes through the stream as an empty value.
            Optional(newsCache.newsCacheBlock())
        }
    }.observeOn(Schedulers.from(ExecutorPool.cpuExecutor)) // decode on a CPU thread
        .map { cachedAsset ->
            try {
                cachedAsset.value?.data?.source?.let {
                    BitmapFactory.decodeStream(it.buffer().inputStream())
                }
            } catch (exception: IOException) {
                null
            } finally {
                // Runs whether decoding succeeded, returned null or threw, so the asset data is
                // closed on every path.
                cachedAsset.value?.data?.close()
            }
        }.map { decodedBitmap ->
            Optional<Bitmap>(decodedBitmap)
        }.observeOn(UiScheduler.scheduler)
        .onErrorReturn { Optional(null) } // return null for failed
}
