/*
 * Supplies the services that layout evaluation relies on: scaling units to dp, picking typefaces
 * from the specification's font families with a system fallback, cached font metrics, and
 * date-formatting functions that expressions call by format name. Fonts produces the
 * FontDescriptor values that TypefaceMetrics uses as its cache keys.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.SizeUnit
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Converts lengths to dp: pt is dp, px is divided by the density, and sp is multiplied by
 * screenScale, the user's text scale.
 */
class ValueScaler(val screenScale: Double, private val density: Double) {
    /**
     * Example: 10 px at density 2.5 gives 4 dp, and 10 sp at scale 1.3 gives 13 dp.
     */
    fun scale(value: Double, unit: SizeUnit): Double = when (unit) {
        SizeUnit.PT -> value
        SizeUnit.PX -> value / density
        SizeUnit.SP -> value * screenScale
    }
}

/**
 * Typefaces for text styles: a style's font names a family of the specification, whose face
 * nearest in weight and style is loaded from the asset pack. A name that no family has is asked
 * from the system ("serif", "sans-serif-condensed"...).
 */
class Fonts(private val families: List<FontFamily>, private val assetAccess: AssetAccess) {
    fun fontDescriptor(value: TextStyleValue, size: Double): FontDescriptor? {
        val weight = value.weight ?: 400
        val italic = value.style == FontStyle.ITALIC
        val name = value.font?.takeIf { it != "default" && it != "system" }
        val face = families.filter { it.name == name }
            .minByOrNull { abs((it.weight ?: 400) - weight) + if ((it.style == FontStyle.ITALIC) == italic) 0 else 1000 }
        // When no face matches, the face has no file, or the asset gives no typeface, the code
        // falls through to the system typefaces.
        face?.file?.let { file -> assetAccess.typeface(file) }?.let { return FontDescriptor(it, size) }
        val base = if (name == null) Typeface.DEFAULT else Typeface.create(name, Typeface.NORMAL)
        // Exact weights need API 28. Older systems get bold only from weight 600 upwards, plus
        // italic.
        val typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(base, weight, italic)
        } else {
            Typeface.create(base, (if (weight >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
        }
        return FontDescriptor(typeface, size)
    }
}

/** Font metrics in dp, measured once per typeface and size. */
class TypefaceMetrics {
    data class Metrics(val ascent: Double, val descent: Double, val lineHeight: Double)

    private val cache = HashMap<FontDescriptor, Metrics>()

    /**
     * The lock also covers measuring, so concurrent callers never measure the same descriptor
     * twice.
     */
    fun metricsForFontDescriptor(fontDescriptor: FontDescriptor): Metrics = synchronized(cache) {
        cache.getOrPut(fontDescriptor) {
            val paint = Paint()
            paint.typeface = fontDescriptor.typeface
            paint.textSize = fontDescriptor.size.toFloat()
            val metrics = paint.fontMetrics
            // Android reports ascent as negative, so it is negated into a positive distance; the
            // line height includes the leading.
            Metrics(-metrics.ascent.toDouble(), metrics.descent.toDouble(), (metrics.descent - metrics.ascent + metrics.leading).toDouble())
        }
    }
}

data class MeasuredFontDescriptor(val fontDescriptor: FontDescriptor, val metrics: TypefaceMetrics.Metrics)

/**
 * The specification's date formats as functions of a date: each uses the first of its formats
 * whose maxAge (seconds) the date's age does not exceed.
 */
class DateFormatters(formats: Map<String, List<ConditionalDateFormat>>?, private val now: () -> Date) {
    val specDateFormats: Map<String, Any> = formats.orEmpty().mapValues { (_, conditionalFormats) ->
        ExpressionFunction { args ->
            val date = args.firstOrNull() as? Date ?: return@ExpressionFunction null
            // The age is in seconds. A date in the future has a negative age and so passes any
            // non-negative maxAge.
            val age = (now().time - date.time) / 1000.0
            // A null maxAge matches any age. When no format matches, the function gives null, as
            // it does for an argument that is not a Date.
            conditionalFormats.firstOrNull { it.maxAge == null || age <= it.maxAge }?.let {
                SimpleDateFormat(it.format, Locale.getDefault()).format(date)
            }
        }
    }
}
