/*
 * Defines the output of layout. Each DisplayItem kind says what to draw, and PositionedItem places
 * it in a frame with positioned children, forming a tree. Image, Styling and Text carry a tap
 * target, while Rectangle and Spacer always return null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.common.appconfig.n3k.GradientKind
import fi.selbenix.common.appconfig.n3k.ImageNode

/**
 * A laid-out node, ready to be shown. Colours are resolved per colour mode; sizes are in dp.
 * `tapTarget` is what a tap on it opens: a URL or "#anchor" string, a SavedArticles.Toggle or an
 * EvaluationNamespaceArticleWrapper.
 */
sealed class DisplayItem {
    abstract val tapTarget: Any?

    /** `image` is set only for a placeholder from the asset pack, shown when there is no URL. */
    data class Image(
        val id: String?,
        val image: Drawable?,
        val url: java.net.URL?,
        val size: Size,
        val sizeParameters: ImageNode.SizeParameters,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val backgroundColor: DisplayColorVariants,
        override val tapTarget: Any?,
    ) : DisplayItem() {
        // The URL wins when both are set; with neither, requireNotNull throws
        // IllegalArgumentException when the item is built.
        val content: ImageContent = url?.let { ImageContent.URL(it) } ?: ImageContent.Image(requireNotNull(image))

        // Lets a consumer handle a remote image and a ready drawable in one when over two cases.
        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()
            data class Image(val image: Drawable) : ImageContent()
        }
    }

    /**
     * A box around its children, with optional padding, border and shadow and a rounded
     * background.
     */
    data class Styling(
        val children: List<DisplayItem>,
        val padding: EdgeInsets?,
        val backgroundColor: DisplayColorVariants,
        val borderColor: DisplayColorVariants?,
        val borderWidth: Double?,
        val cornerRadius: Double,
        val shadow: DisplayShadow?,
        val scrollBackground: DisplayColorVariants?,
        val anchor: String?,
        override val tapTarget: Any?,
    ) : DisplayItem()

    /** `lineSpacing` is in pixels, as TextView.setLineSpacing takes it. */
    data class Text(
        val spannableString: CharSequence,
        val padding: EdgeInsets,
        val lineSpacing: Double,
        val lineHeightMultiplier: Double,
        val letterSpacing: Double,
        val backgroundColor: DisplayColorVariants,
        override val tapTarget: Any?,
    ) : DisplayItem()

    /**
     * A plain filled area, drawn with either a gradient or a single colour pair.
     */
    data class Rectangle(val background: Background) : DisplayItem() {
        override val tapTarget: Any? get() = null

        sealed class Background {
            data class Gradient(val gradient: DisplayGradient) : Background()
            data class Color(val color: DisplayColorVariants) : Background()
        }
    }

    /**
     * One shared instance: it takes up space but has no content or state.
     */
    object Spacer : DisplayItem() {
        override val tapTarget: Any? get() = null
    }
}

/** Points are in the unit square of the filled box: (0, 0) top left, (1, 1) bottom right. */
data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,
    val type: GradientKind,
    val colors: List<DisplayColorVariants>,
    val locations: List<Double>,
)

/** A node with its frame, relative to its parent's frame (a top-level item's frame is in the feed). */
data class PositionedItem(val frame: LayoutRect, val displayItem: DisplayItem, val children: List<PositionedItem>)
