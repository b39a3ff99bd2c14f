/*
 * Holds app-wide image loaders as single-value subjects, so callers can subscribe to picasso,
 * photoGalleryPicasso or lruCache before they exist and receive them once configure has run.
 * configure builds both loaders on an IO thread, then publishes them and a new LruCache on the UI
 * scheduler; later subscribers get the stored value at once.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import org.chromium.net.CronetEngine

object PicassoHolder {

    /**
     * A SingleSubject keeps only its first value, so a second configure call cannot replace
     * instances already published.
     */
    private val _picasso = SingleSubject.create<Picasso>()
    private val _photoGalleryPicasso = SingleSubject.create<Picasso>()
    private val _lruCache = SingleSubject.create<LruCache>()

    @get:Synchronized
    val picasso: Single<Picasso>
        get() = _picasso

    @get:Synchronized
    val photoGalleryPicasso: Single<Picasso>
        get() = _photoGalleryPicasso

    @get:Synchronized
    val lruCache: Single<LruCache>
        get() = _lruCache

    fun configure(context: Context, photoGalleryCronetEngine: CronetEngine) {
        val networkStateProvider = NetworkStateProvider(context)
        Single.fromCallable {
            val picasso = PicassoCronetDownloader.create(context, networkStateProvider)
            val photoGalleryPicasso = PicassoCronetDownloader.create(networkStateProvider, photoGalleryCronetEngine)
            picasso to photoGalleryPicasso
        }.subscribeOn(Schedulers.io())
        .observeOn(UiScheduler.scheduler)
        .map { (picasso, photoGalleryPicasso) ->
            _picasso.onSuccess(picasso)
            _photoGalleryPicasso.onSuccess(photoGalleryPicasso)
            _lruCache.onSuccess(LruCache(context))
        }.subscribeBy(onSuccess = { })
    }

}
