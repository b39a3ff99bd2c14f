/*
 * Maps a display's real pixel size to a Configuration orientation constant, and maps such a
 * constant to the name that analytics events carry.
 */
package fi.selbenix.common.analytics

import android.content.res.Configuration
import android.graphics.Point
import android.view.Display

object AnalyticsUtils {
    /**
     * Configuration.ORIENTATION_PORTRAIT when the display is at least as tall as it is wide, else
     * ORIENTATION_LANDSCAPE; ORIENTATION_UNDEFINED without a display.
     */
    @JvmStatic
    fun getOrientationFromResolution(display: Display?): Int {
        display ?: return Configuration.ORIENTATION_UNDEFINED
        val size = Point()
        // getRealSize gives the full display size without subtracting system bars, so a 1080 x
        // 2400 display reads as portrait whatever the window size.
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        return if (size.y >= size.x) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
    }

    /** The orientation as analytics events name it. */
    @JvmStatic
    fun getAnalyticsOrientation(orientation: Int): String = when (orientation) {
        // Any other value, ORIENTATION_UNDEFINED included, becomes "unknown".
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> "unknown"
    }
}
