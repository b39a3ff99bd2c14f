/*
 * Supplies edition cover images, either as bitmaps scaled to fit a bounding box or as raw bytes.
 * Each request first checks the edition's cache entry and downloads from the URL only when that
 * entry is missing or, for bitmaps, too small. Cache reads and writes are moved onto the
 * filesystem executor, and cache-only bitmap scaling runs on the CPU executor. When forceCache is
 * set the network is skipped. Otherwise any failure in the cache-or-download chain falls back to a
 * cache-only read.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.math.round

internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue,
) {
    /**
     * Turns the download queue into Single sources that deliver a downloaded response whose bytes
     * are read in memory.
     */
    private val urlSingleFactory = URLSingleFactory.make(downloadQueue)
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    private fun coverSizeIsBigEnough(coverSize: IntSize, boundingBoxSize: IntSize): Boolean {
        // Either dimension is enough: a 300x100 cover counts as big enough for a 200x400 box
        // because its width covers the box width.
        return coverSize.width >= boundingBoxSize.width || coverSize.height >= boundingBoxSize.height
    }

    private fun getCoverFromCache(editionId: UUID, boundingBoxSize: IntSize): Single<Bitmap> {
        // Starting from a dummy value lets the cache lookup run on fsScheduler; a missing bitmap
        // becomes an error on the Single.
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map { cache.coverForEdition(editionId) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
            .map { scaleCover(it, boundingBoxSize) }
    }

    private fun getCoverBytesFromCache(editionId: UUID): Single<ByteArray> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map { cache.coverBytesForEdition(editionId) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
    }

    // Fits the bitmap inside the bounding box while keeping its aspect ratio.
    internal fun scaleCover(bitmap: Bitmap, boundingBoxSize: IntSize): Bitmap {
        // Width is the smaller of the height-limited width and the box width. For example, a
        // 400x600 bitmap in a 300x300 box gives min(200, 300) = 200 wide, then 600*200/400 = 300
        // high.
        val scaledWidth = round(minOf(bitmap.width.toFloat() * boundingBoxSize.height / bitmap.height, boundingBoxSize.width.toFloat())).toInt()
        val scaledHeight = round(bitmap.height.toFloat() * scaledWidth / bitmap.width).toInt()

        // When the size is unchanged, the same instance is returned instead of a scaled copy.
        if (scaledWidth == bitmap.width && scaledHeight == bitmap.height) {
            return bitmap
        }

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    fun getCover(editionId: UUID, url: URL, boundingBoxSize: IntSize, forceCache: Boolean): Single<Bitmap> {
        return if (forceCache) {
            getCoverFromCache(editionId, boundingBoxSize)
        } else {
            Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val coverSize = cache.coverSizeForEdition(editionId)

                    // The cached cover is used only when it is large enough for this box;
                    // otherwise a fresh download is attempted.
                    if (coverSize != null && coverSizeIsBigEnough(coverSize, boundingBoxSize)) {
                        val bitmap = cache.coverForEdition(editionId) ?: throw Exception("no cover in cache")
                        Single.just(scaleCover(bitmap, boundingBoxSize))
                    } else {
                        val request = URLDownloadRequest(url)

                        urlSingleFactory.makeMemorySingle(request)
                            .observeOn(fsScheduler)
                            .map {
                                val bytes = it.bytes
                                val bitmap = bytes.decodeToBitmap()

                                // A download is stored only when nothing is cached yet or it is at
                                // least as large as the cached cover in one dimension, so a
                                // smaller image does not replace a larger one.
                                if (coverSize == null || coverSizeIsBigEnough(bitmap.intSize, coverSize)) {
                                    cache.saveCoverForEdition(editionId, bytes)
                                }

                                scaleCover(bitmap, boundingBoxSize)
                            }
                    }
                }
                // Fall back to whatever is cached when the lookup or download fails.
                .onErrorResumeNext(getCoverFromCache(editionId, boundingBoxSize))
        }
    }

    fun getCoverBytes(editionId: UUID, url: URL, forceCache: Boolean): Single<ByteArray> {
        return if (forceCache) {
            getCoverBytesFromCache(editionId)
        } else {
            Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val coverSize = cache.coverSizeForEdition(editionId)

                    // For bytes, any cached cover is returned whatever its size, and any download
                    // is always saved.
                    if (coverSize != null) {
                        val bytes = cache.coverBytesForEdition(editionId) ?: throw Exception("no cover in cache")
                        Single.just(bytes)
                    } else {
                        val request = URLDownloadRequest(url)

                        urlSingleFactory.makeMemorySingle(request)
                            .observeOn(fsScheduler)
                            .map {
                                val bytes = it.bytes

                                cache.saveCoverForEdition(editionId, bytes)

                                bytes
                            }
                    }
                }
                .onErrorResumeNext(getCoverBytesFromCache(editionId))
        }
    }
}
