/*
 * Supplies edition covers asynchronously at a requested size and returns a handle that can abandon
 * a pending delivery.
 */
package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

interface EditionCoverBitmapProvider {
    /**
     * Delivers the cover scaled to fit targetSize on the main thread, or null when none can be
     * had. The returned Cancelable stops a pending delivery.
     */
    fun coverBitmapForEdition(edition: Edition, targetSize: IntSize, callback: (Bitmap?) -> Unit): Cancelable?
}
