/*
 * Top-level helpers that read the device display and load issue cover images into ImageViews
 * through the shared Picasso instance in PicassoHolder. Each cover URL is first rewritten by
 * ScaledImageUrlProvider in STRETCH mode for a target pixel size. The main cover is then shown
 * with a loading indicator and an error drawable, while other sizes are only fetched ahead. Every
 * load is passed as a block to PicassoHolder.picasso.success instead of being called directly.
 * maximumSizeForCoverThumbnail supplies the pixel size that the placeholder-centring overload uses
 * for its insets.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.getDrawableCompat
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.util.DisplayResolution

private const val MAX_THUMBNAIL_WIDTH = 200

@SuppressWarnings("MagicNumber")
fun displayResolution(context: Context): DisplayResolution {
    // The !! throws when display(context) returns null, whereas displaySize accepts a missing
    // display.
    return DisplayResolution(display(context)!!, context)
}

fun displaySize(context: Context): IntSize {
    val display = display(context)
    // With no display the Point keeps its default 0,0, so the result is IntSize(0, 0); getRealSize
    // reports the full display, including system decoration areas.
    val displaySize = Point().apply {
        display?.getRealSize(this)
    }
    return IntSize(displaySize.x, displaySize.y)
}

fun loadCoverImages(
    mainCoverSize: IntSize,
    alternateCoverSize: IntSize,
    thumbnailSize: IntSize,
    url: String,
    imageView: ImageView,
) {
    val imageUrlProvider = ScaledImageUrlProvider

    val mainCoverImageUrl =
        imageUrlProvider.scaledImageUrl(
            url,
            mainCoverSize,
            1,
            ScaledImageUrlProvider.ScaledImageMode.STRETCH,
        )
    loadImageWithPlaceholders(mainCoverImageUrl, imageView)

    // Prefetch the alternate cover and thumbnail images.
    val alternateCoverImageUrl =
        imageUrlProvider.scaledImageUrl(
            url,
            alternateCoverSize,
            1,
            ScaledImageUrlProvider.ScaledImageMode.STRETCH,
        )
    // fetch() only warms Picasso's cache, so a later load of this exact scaled URL, and so this
    // exact size, can be served from the cache.
    PicassoHolder.picasso.success { it.load(alternateCoverImageUrl).fetch() }

    val thumbnailImageUrl =
        imageUrlProvider.scaledImageUrl(
            url,
            thumbnailSize,
            1,
            ScaledImageUrlProvider.ScaledImageMode.STRETCH,
        )
    PicassoHolder.picasso.success { it.load(thumbnailImageUrl).fetch() }
}

fun loadImageWithPlaceholders(
    url: String,
    imageView: ImageView,
) {
    PicassoHolder.picasso.success {
        // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory but dropping
        // the alpha channel.
        it.load(url)
            .config(Bitmap.Config.RGB_565)
            .placeholder(R.drawable.image_loading_indicator)
            .error(R.drawable.image_loading_error)
            .into(imageView)
    }
}

@JvmOverloads
@SuppressWarnings("MagicNumber")
fun maximumSizeForCoverThumbnail(
    context: Context,
    size: IntSize,
    widthDp: Int = MAX_THUMBNAIL_WIDTH,
): IntSize {
    val thumbnailWidth = Helpers.convertDpToPixels(context, widthDp).toInt()
    // The scale makes the width exactly widthDp in pixels and keeps the aspect ratio: where 200dp
    // is 400px, a 1000x1500 cover gives 0.4 and 400x600. A zero width gives an infinite scale, 0
    // times infinity is NaN, and toInt maps NaN to 0, so IntSize(0, 0) returns 0x0.
    val scale = thumbnailWidth.toFloat() / size.width
    return IntSize((size.width * scale).toInt(), (size.height * scale).toInt())
}

fun loadImageWithPlaceholders(
    resources: Resources,
    url: String,
    size: IntSize,
    imageView: ImageView,
) {
    // If the indicator drawable cannot be obtained, nothing is loaded at all.
    val loadingDrawable =
        resources.getDrawableCompat(R.drawable.image_loading_indicator) ?: return
    // Equal insets on opposite sides centre the indicator within the target size; a 400x600 target
    // and a 48x48 indicator give insets of 176 horizontally and 276 vertically.
    val insetLoadingDrawable =
        InsetDrawable(
            loadingDrawable,
            size.width / 2 - (loadingDrawable.intrinsicWidth / 2),
            size.height / 2 - (loadingDrawable.intrinsicHeight / 2),
            size.width / 2 - (loadingDrawable.intrinsicWidth / 2),
            size.height / 2 - (loadingDrawable.intrinsicHeight / 2),
        )
    PicassoHolder.picasso.success {
        it.load(url)
            .config(Bitmap.Config.RGB_565)
            .placeholder(insetLoadingDrawable)
            .error(R.drawable.image_loading_error)
            .into(imageView)
    }
}
