/*
 * Bitmap helpers: decode bytes through BitmapFactory, whose null on failure becomes an exception,
 * and read a bitmap's pixel size as an IntSize.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize

/**
 * Throws when the bytes are not an image BitmapFactory can decode.
 */
internal fun ByteArray.decodeToBitmap(): Bitmap =
    BitmapFactory.decodeByteArray(this, 0, size) ?: throw Exception("unable to decode cover image")

/**
 * Width first, then height, in pixels.
 */
internal val Bitmap.intSize: IntSize
    get() = IntSize(width, height)
