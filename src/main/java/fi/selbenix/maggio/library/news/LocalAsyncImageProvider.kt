/*
 * Gives the two injected cache lookups named methods, so callers can ask for an exact or a
 * query-insensitive image without knowing how the loaders work.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import fi.selbenix.common.Optional
import io.reactivex.Single
import java.net.URL

/**
 * Images of the news list from the local caches, before the network: the asset stored for
 * exactly the URL, or the largest one stored for the URL whatever its query. Each lookup emits an
 * empty Optional when nothing is stored.
 */
class LocalAsyncImageProvider(
    private val existingImageLoader: (URL) -> Single<Optional<Bitmap>>,
    private val largestImageLoader: (URL) -> Single<Optional<Bitmap>>,
) {
    fun existingImage(url: URL): Single<Optional<Bitmap>> = existingImageLoader(url)

    /**
     * Delegates directly to the injected loader, which alone decides which stored image counts as
     * the largest.
     */
    fun largestImageIgnoringQueryParameters(url: URL): Single<Optional<Bitmap>> = largestImageLoader(url)
}
