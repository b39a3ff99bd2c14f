package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode.SizeParameters.LAYOUT
import fi.selbenix.common.appconfig.n3k.ImageNode.SizeParameters.NONE
import fi.selbenix.common.appconfig.n3k.ImageNode.SizeParameters.SCREEN
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode
import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode.CROP
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL
import kotlin.math.max

class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    screenSize: Size,
    private val screenScale: Int,
) {

    data class ScaledURLMaker(val call: (url: URL, size: Size, scale: Int, mode: ScaledImageMode) -> URL?) {
        companion object {
            /**
             * Any exception from the provider or the URL constructor yields null. Sizes are
             * truncated to Int here.
             */
            val default = ScaledURLMaker { url, size, scale, mode ->
                try {
                    URL(
                        ScaledImageUrlProvider.scaledImageUrl(
                            url.toString(),
                            IntSize(
                                size.width.toInt(),
                                size.height.toInt()
                            ),
                            scale,
                            mode,
                        )
                    )
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * This squares the initial size to its longer side so SCREEN images fit in either orientation.
     * For example, 1080x1920 becomes 1920x1920.
     */
    private var screenSize: Size = run {
        val max = max(screenSize.width, screenSize.height)
        Size(max, max)
    }

    /**
     * Every scaled URL goes through here, and the size is rounded up before it reaches the maker.
     */
    private fun makeUrl(url: URL, size: Size, scale: Int, mode: ScaledImageMode): URL? =
        scaledURLMaker.call(url, size.rounded(Size.RoundMode.UP), scale, mode)

    private fun layoutUrl(url: URL, size: Size, scale: Int, mode: ScaledImageMode): URL? =
        makeUrl(url, size, scale, mode)

    /**
     * Returns null when the image has no URL. Unlike urlForImage, the caller picks the scale and
     * mode.
     */
    fun layoutUrl(image: DisplayItem.Image, scale: Int, mode: ScaledImageMode): URL? {
        return layoutUrl(
            image.url ?: return null,
            image.size,
            scale,
            mode,
        )
    }

    /**
     * Based on [image]'s size parameters, return the url that the image should be downloaded from
     *
     * If size is NONE, the image's url is returned as is
     * If size is SCREEN, the url is scaled to the image size fitted into the screen size, cropped
     * If size is LAYOUT, the url is scaled to the image size with the image's scaled image mode
     */
    fun urlForImage(image: DisplayItem.Image): URL? {
        val url = image.url ?: return null
        return when (image.sizeParameters) {
            // NONE ignores size, scale and mode entirely.
            NONE -> url
            SCREEN -> {
                // Returned asset should always follow the aspect ratio of image and be enclosed in screen-size
                val downloadImageSize = image.size.aspectFitInEnclosing(screenSize)
                makeUrl(url, downloadImageSize, screenScale, CROP)
            }
            LAYOUT -> {
                layoutUrl(url, image.size, screenScale, image.mode.scaledImageMode)
            }
        }
    }

    /**
     * Only later SCREEN URLs use this. LAYOUT and NONE never read the screen size.
     */
    fun updateScreenSize(size: Size) {
        this.screenSize = size
    }
}
