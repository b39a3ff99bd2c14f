/*
 * Waits for the shared Picasso instance from PicassoHolder, then queues a cache-only fetch of
 * every given URL.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.util.PicassoHolder
import java.net.URL

/**
 * Fetches images into Picasso's caches at low priority, without showing them, so that the views
 * find them there later.
 */
object PicassoCacheWarmer {
    fun precacheImages(urls: List<URL>) {
        PicassoHolder.picasso.subscribeBy { picasso: Picasso ->
            for (url in urls) {
                // RGB_565 stores two bytes per pixel instead of four and keeps no alpha, which
                // halves the memory each warmed image takes.
                picasso.load(url.toString())
                    .config(Bitmap.Config.RGB_565)
                    .priority(Picasso.Priority.LOW)
                    .fetch()
            }
        }
    }
}
