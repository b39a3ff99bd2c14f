/*
 * Double comparisons that treat values closer than EPSILON (an absolute 1e-6) as equal, whatever
 * their size.
 */
@file:JvmName("NumbersKt")

package fi.selbenix.common.extensions

import kotlin.math.abs

private const val EPSILON = 1e-6

/** Equal but for floating-point rounding. */
fun Double.almostEquals(other: Double): Boolean = abs(this - other) < EPSILON

fun Double.isAlmostZero(): Boolean = almostEquals(0.0)
