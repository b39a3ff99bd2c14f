/*
 * Resolves specification and app-config colours into light and dark Android colour ints.
 * specColors parses hex strings through ColorParseKt into a Color, whose fractional channels are
 * scaled by 255 and packed as ARGB.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import kotlin.math.roundToInt

/** A colour for each colour mode, as Android colour ints. */
data class DisplayColorVariants(val light: Int, val dark: Int) {
    fun color(mode: ColorMode): Int = when (mode) {
        ColorMode.LIGHT -> light
        ColorMode.DARK -> dark
    }

    fun toColorGroup(): ColorGroup = ColorGroup(dark = dark, light = light)

    companion object {
        // Every channel is zero, alpha included, so the colour is fully transparent in both modes.
        val transparent = DisplayColorVariants(0, 0)

        /**
         * Null for null variants. A hex string that does not parse throws InvalidColorException;
         * a missing dark colour is the light one.
         */
        fun specColors(variants: ColorVariants?): DisplayColorVariants? {
            variants ?: return null
            val light = parseHex(variants.light)
            // A dark string that does not parse still throws; it does not fall back to the light
            // colour.
            val dark = variants.dark?.let { parseHex(it) } ?: light
            return DisplayColorVariants(light, dark)
        }

        /** A null group gives the default background colours. */
        fun fromColorGroup(group: ColorGroup?): DisplayColorVariants {
            val colors = group ?: ColorGroup.defaultBackground
            return DisplayColorVariants(light = colors.light, dark = colors.dark)
        }

        private fun parseHex(hex: String): Int =
            (ColorParseKt.parseColor(hex) ?: throw InvalidColorException(hex)).toColorInt()

        private fun Color.toColorInt(): Int {
            // For example, 0.5 gives 127.5, which rounds to 128; values out of range are clamped,
            // so 1.2 gives 255.
            fun channel(value: Double) = (value * 255.0).roundToInt().coerceIn(0, 255)
            // Alpha goes in the top byte, then red, green and blue, which is the layout of Android
            // colour ints.
            return (channel(a) shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
        }
    }
}
