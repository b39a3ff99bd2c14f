/*
 * Builds a GradientDrawable from layout points, colours resolved for a colour mode, and optional
 * stop locations, then sets it as the view's background. Each setGradient call replaces the
 * previous drawable, and the points only choose one of the drawable's fixed orientations.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.FrameLayout
import fi.selbenix.common.appconfig.n3k.GradientKind
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.LayoutPoint

/**
 * A gradient rectangle of the news layout. Its points are in the unit square of the view; the
 * gradient runs from the side or corner where the start point lies to the opposite one (from
 * the end point's opposite side when the start point is in the middle).
 */
class GradientView(context: Context) : FrameLayout(context) {

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: GradientKind,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode
    ) {
        val drawable = GradientDrawable()
        // The when is an exhaustive expression over GradientKind, so adding a kind will not
        // compile until it has a branch here.
        drawable.gradientType = when (type) {
            GradientKind.LINEAR -> GradientDrawable.LINEAR_GRADIENT
        }
        drawable.orientation = orientation(startPoint, endPoint)
        // Each colour variant is resolved for the given colour mode, in list order.
        val colorInts = colors.map { it.color(colorMode) }.toIntArray()
        // Explicit stop positions need setColors with offsets, which exists from API 29. They are
        // used only when there is exactly one location per colour; otherwise the colours are
        // spread evenly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locations.size == colorInts.size) {
            drawable.setColors(colorInts, locations.map { it.toFloat() }.toFloatArray())
        } else {
            drawable.colors = colorInts
        }
        background = drawable
    }

    /**
     * The start point is tested first, and a start on a corner or side fixes the direction; for
     * example, a top-left start gives TL_BR. Only when the start matches none of these does the
     * end decide, with the gradient running from the side opposite it; for example, an end at the
     * top gives BOTTOM_TOP. An end at the bottom centre reaches the TOP_BOTTOM default, which also
     * runs toward it.
     */
    private fun orientation(start: LayoutPoint, end: LayoutPoint): GradientDrawable.Orientation = when {
        News3000ViewPoolKt.isTopLeft(start) -> GradientDrawable.Orientation.TL_BR
        News3000ViewPoolKt.isTop(start) -> GradientDrawable.Orientation.TOP_BOTTOM
        News3000ViewPoolKt.isTopRight(start) -> GradientDrawable.Orientation.TR_BL
        News3000ViewPoolKt.isRight(start) -> GradientDrawable.Orientation.RIGHT_LEFT
        News3000ViewPoolKt.isBottomRight(start) -> GradientDrawable.Orientation.BR_TL
        News3000ViewPoolKt.isBottom(start) -> GradientDrawable.Orientation.BOTTOM_TOP
        News3000ViewPoolKt.isBottomLeft(start) -> GradientDrawable.Orientation.BL_TR
        News3000ViewPoolKt.isLeft(start) -> GradientDrawable.Orientation.LEFT_RIGHT
        News3000ViewPoolKt.isTopLeft(end) -> GradientDrawable.Orientation.BR_TL
        News3000ViewPoolKt.isTop(end) -> GradientDrawable.Orientation.BOTTOM_TOP
        News3000ViewPoolKt.isTopRight(end) -> GradientDrawable.Orientation.BL_TR
        News3000ViewPoolKt.isRight(end) -> GradientDrawable.Orientation.LEFT_RIGHT
        News3000ViewPoolKt.isBottomRight(end) -> GradientDrawable.Orientation.TL_BR
        News3000ViewPoolKt.isBottomLeft(end) -> GradientDrawable.Orientation.TR_BL
        News3000ViewPoolKt.isLeft(end) -> GradientDrawable.Orientation.RIGHT_LEFT
        else -> GradientDrawable.Orientation.TOP_BOTTOM
    }
}
