/*
 * Provides the value types for layout geometry in dp and converts frames to Android pixel
 * rectangles. LayoutRect is the frame type that layout code moves and mutates. LayoutPoint has a
 * mutable subclass, Size does aspect-fit scaling, and EdgeInsets gives the total padding that
 * inset subtracts.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** A rectangle in dp. Its fields are mutable, so frames can be moved in place after layout. */
data class LayoutRect(var x: Double, var y: Double, var width: Double, var height: Double) {
    val origin: LayoutPoint get() = LayoutPoint(x, y)
    val size: LayoutSize get() = LayoutSize(width, height)
    val midX: Double get() = x + width / 2.0
    val midY: Double get() = y + height / 2.0
    val maxX: Double get() = x + width
    val maxY: Double get() = y + height

    /**
     * Returns a new rectangle and leaves this one as it was, unlike assigning x and y.
     */
    fun moving(deltaX: Double, deltaY: Double): LayoutRect = LayoutRect(x + deltaX, y + deltaY, width, height)

    /**
     * Half-open: the left and top edges are inside and the right and bottom edges are not, so two
     * adjacent rectangles never both contain a point on their shared edge.
     */
    fun contains(point: LayoutPoint): Boolean =
        point.x >= x && point.x < maxX && point.y >= y && point.y < maxY

    /**
     * Nothing clamps the result, so insets larger than the rectangle give a negative size.
     * Example: width 100 with left 10 and right 20 gives width 70 at x + 10.
     */
    fun inset(insets: EdgeInsets): LayoutRect =
        LayoutRect(x + insets.left, y + insets.top, width - insets.width, height - insets.height)

    fun union(other: LayoutRect): LayoutRect {
        val minX = min(x, other.x)
        val minY = min(y, other.y)
        // The smallest rectangle covering both: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
        return LayoutRect(minX, minY, max(maxX, other.maxX) - minX, max(maxY, other.maxY) - minY)
    }

    /** The rectangle in pixels, written into [rect]. */
    fun toAndroidRectInPixels(rect: Rect = Rect()): Rect {
        // Each edge is converted and truncated separately, so the pixel width can differ by one
        // from the truncated pixel value of the dp width.
        rect.set(dpToPixels(x).toInt(), dpToPixels(y).toInt(), dpToPixels(maxX).toInt(), dpToPixels(maxY).toInt())
        return rect
    }

    companion object {
        /**
         * A getter, so every read returns a new rectangle that the caller may mutate freely.
         */
        val zero: LayoutRect get() = LayoutRect(0.0, 0.0, 0.0, 0.0)

        fun point(x: Double, y: Double): LayoutPoint = LayoutPoint(x, y)
    }
}

/**
 * The class and its properties are open so MutableLayoutPoint can override them with vars. equals
 * and hashCode read the overridable getters, so a mutable point compares by its current values.
 */
open class LayoutPoint(open val x: Double, open val y: Double) {
    fun moving(deltaX: Double, deltaY: Double): LayoutPoint = LayoutPoint(x + deltaX, y + deltaY)

    override fun equals(other: Any?): Boolean = other is LayoutPoint && other.x == x && other.y == y

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    override fun toString(): String = "LayoutPoint(x=$x, y=$y)"

    companion object {
        val zero: LayoutPoint = LayoutPoint(0.0, 0.0)
    }
}

/**
 * The overriding vars shadow the values passed to LayoutPoint's constructor, and equals, hashCode
 * and moving read those vars.
 */
class MutableLayoutPoint(override var x: Double, override var y: Double) : LayoutPoint(x, y)

data class LayoutSize(var width: Double, var height: Double)

data class Size(val width: Double, val height: Double) {
    enum class RoundMode { UP }

    fun rounded(mode: RoundMode): Size = when (mode) {
        RoundMode.UP -> Size(ceil(width), ceil(height))
    }

    /** This size scaled, keeping its aspect ratio, to fit inside [enclosing]. */
    fun aspectFitInEnclosing(enclosing: Size): Size {
        // A zero or negative source cannot be scaled, so it collapses to zero instead of dividing
        // by zero.
        if (width <= 0.0 || height <= 0.0) {
            return Size(0.0, 0.0)
        }
        // The smaller factor wins so that both sides fit: 200x100 fitted into 100x100 gives a
        // factor of 0.5 and a size of 100x50.
        val factor = min(enclosing.width / width, enclosing.height / height)
        return Size(width * factor, height * factor)
    }
}

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double) {
    val width: Double get() = left + right
    val height: Double get() = top + bottom

    companion object {
        val zero = EdgeInsets(0.0, 0.0, 0.0, 0.0)
    }
}

data class MinMax(val min: Double, val max: Double)

/** The view that a feed is laid out for: its colour mode, display density and frame in dp. */
data class ViewInfo(val colorMode: ColorMode, val density: Double, val rect: LayoutRect)
