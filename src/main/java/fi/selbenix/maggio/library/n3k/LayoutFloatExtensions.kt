/*
 * Converts between dp and pixels using the system display density, which is read again on every
 * call.
 */
package fi.selbenix.maggio.library.n3k

import android.content.res.Resources

private val density: Float get() = Resources.getSystem().displayMetrics.density

/** dp to pixels at the display's density. */
fun dpToPixels(dp: Double): Double = dp * density

fun dpToPixels(dp: Float): Float = dp * density

/**
 * Integer pixels are divided as Double, so 3 px at density 2 gives 1.5.
 */
fun pxToPoints(px: Int): Double = px / density.toDouble()

fun pxToPoints(px: Float): Double = px / density.toDouble()

fun pxToPoints(px: Double): Double = px / density
