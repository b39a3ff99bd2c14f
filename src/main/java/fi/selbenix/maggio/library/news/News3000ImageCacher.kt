/*
 * Turns display images into download URLs and hands them over for precaching.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

/**
 * Warms the image cache for a laid-out list: each image's download URL, as the list will ask for
 * it, goes to the precacher in one batch.
 */
class News3000ImageCacher(
    private val urlMaker: News3000ImageURLMaker,
    private val precacher: (List<URL>) -> Unit,
) {
    fun cacheImages(images: List<DisplayItem.Image>) {
        // Images for which the URL maker returns null are skipped, and duplicate URLs are removed.
        // The precacher is not called when no URLs remain.
        val urls = images.mapNotNull { urlMaker.urlForImage(it) }.distinct()
        if (urls.isNotEmpty()) {
            precacher(urls)
        }
    }
}
