/*
 * Builds the resize request by appending query parameters to the original URL, leaving its path
 * and existing query in place.
 */
package fi.selbenix.common.ui

import android.net.Uri
import fi.selbenix.common.IntSize

/**
 * Image URLs that ask the image server for a given size: the pixel width and height (the size
 * times scale) and how to fit the image into them go as query parameters.
 */
object ScaledImageUrlProvider {
    enum class ScaledImageMode(val parameter: String) {
        /** The whole image, within the size. */
        FIT("fit"),

        /** The size filled, the overflow cut off. */
        CROP("crop"),

        /** The size filled, the aspect ratio given up. */
        STRETCH("stretch"),
    }

    /**
     * For example, size 300×200 at scale 3 in CROP mode appends width=900&height=600&mode=crop.
     * Parameters already named width or height are not replaced but repeated.
     */
    fun scaledImageUrl(url: String, size: IntSize, scale: Int, mode: ScaledImageMode): String =
        Uri.parse(url).buildUpon()
            .appendQueryParameter("width", (size.width * scale).toString())
            .appendQueryParameter("height", (size.height * scale).toString())
            .appendQueryParameter("mode", mode.parameter)
            .build()
            .toString()
}
