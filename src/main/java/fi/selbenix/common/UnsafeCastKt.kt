/*
 * Unchecked generic casts: a wrong type fails only where the result is used.
 */
@file:JvmName("UnsafeCastKt")

package fi.selbenix.common

@Suppress("UNCHECKED_CAST")
fun <T> Any?.safeUncheckedCast(): T? = this as T?

@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T
