/*
 * Adapts an Rx cover pipeline to the callback API. At construction it builds a CoverProvider over
 * an EditionsCoverCache in the cover-cache directory and gives it the shared fs and cpu executors.
 * Each request becomes a subscription observed on the UI scheduler, so the bitmap or null reaches
 * the callback on the main thread. The subscription's disposable is wrapped in the returned
 * Cancelable.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.StorageLocationProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.net.URL
import java.util.UUID

/**
 * Covers from the cover cache, downloaded when the cached one is too small for the target size;
 * offline only the cache is used. keepInCache names the covers the cache purge must keep.
 */
internal class EditionCoverProviderImpl(
    networking: AppdataNetworking,
    context: Context,
    private val isOnline: () -> Boolean,
    keepInCache: (UUID) -> Boolean,
) : EditionCoverProvider {
    private val coverProvider: CoverProvider

    init {
        // The directory can be null; a non-null one is created with mkdirs before the cache is
        // built on it.
        val cacheFolder = DataStorage.editionsCoverCacheDir(context, StorageLocationProvider())?.apply { mkdirs() }
        coverProvider = CoverProvider(
            EditionsCoverCache(cacheFolder, ExecutorPool.fsExecutor, keepInCache),
            ExecutorPool.fsExecutor,
            ExecutorPool.cpuExecutor,
            networking,
        )
    }

    override fun coverBitmapForEdition(edition: Edition, targetSize: IntSize, callback: (Bitmap?) -> Unit): Cancelable? {
        // Checked before any other work: a zero or negative side reports null synchronously on the
        // calling thread, and no Cancelable is returned.
        if (targetSize.width <= 0 || targetSize.height <= 0) {
            Log.warn("No cover for ${edition.id}: ${CoverError.INVALID_BOUNDING_BOX}")
            callback(null)
            return null
        }
        // Online state is sampled once per request, and when offline, forceCache keeps the lookup
        // to the cache. A coverURL that is not a valid URL throws from the URL constructor here,
        // before any callback.
        val disposable = coverProvider.getCover(edition.id, URL(edition.coverURL), targetSize, forceCache = !isOnline())
            .observeOn(UiScheduler.scheduler)
            .subscribe({ callback(it) }, {
                Log.debug("No cover for ${edition.id}: ${CoverError.NO_CACHED_COVER}")
                callback(null)
            })
        return object : Cancelable {
            override fun cancel() {
                // Disposing the subscription stops delivery, so the callback is not invoked after
                // cancel.
                disposable.dispose()
            }

            override fun isCanceled(): Boolean = disposable.isDisposed
        }
    }
}
