/*
 * Provides receiver-style forms of dp conversion and view framing. Each one forwards directly to
 * the matching plain function, with the receiver as its first argument.
 */
package fi.selbenix.maggio.library.n3k

import android.view.View

/**
 * The extension forms of the helpers in LayoutFloatExtensions.kt and LayoutExtensionsKt. They sit
 * in their own file because their JVM signatures equal the plain forms'.
 */
fun Double.dpToPixels(): Double = dpToPixels(this)

fun View.setFrame(frame: LayoutRect) = LayoutExtensionsKt.setFrame(this, frame)

fun View.setFrame(x: Double, y: Double, width: Double, height: Double) = LayoutExtensionsKt.setFrame(this, x, y, width, height)

fun View.setOrigin(point: LayoutPoint) = LayoutExtensionsKt.setOrigin(this, point)
